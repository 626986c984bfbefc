/*
 * Page of Diff values; the Jackson setter below binds the JSON "diffs" array to the inherited
 * values list.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.models.dtos;

import com.fasterxml.jackson.annotation.JsonSetter;
import com.torrotro.agatha.crawlers.bitbucketserver.models.Diff;

import java.util.List;

public class DiffsResponse extends Response<Diff> {
    @Override
    @JsonSetter("diffs")
    public void setValues(List<Diff> values) {
        super.setValues(values);
    }

}
