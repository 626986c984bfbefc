/*
 * Page of diffs; the overridden setter binds the JSON diffs array into the inherited values list,
 * so getValues works as it does for the other pages.
 */
package com.torrotro.agatha.crawlers.bitbucket.models.dtos;

import com.fasterxml.jackson.annotation.JsonSetter;
import com.torrotro.agatha.crawlers.bitbucket.models.Diff;

import java.util.List;

public class DiffsResponse extends CollectionResponse<Diff> {

    @Override
    @JsonSetter("diffs")
    public CollectionResponse<Diff> setValues(List<Diff> values) {
        return super.setValues(values);
    }
}
