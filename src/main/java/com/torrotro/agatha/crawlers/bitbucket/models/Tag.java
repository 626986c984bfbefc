package com.torrotro.agatha.crawlers.bitbucket.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.torrotro.agatha.crawlers.bitbucket.BitbucketUtil;

import java.util.Date;

/**
 * A tag: name, target commit and links like a branch, plus the tag's own date (null for a tag
 * without one).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Tag extends Branch {
    private String date;

    public String getDate() {
        return date;
    }

    public Tag setDate(String date) {
        this.date = date;
        return this;
    }

    /**
     * A tag without a date of its own is dated by its target commit.
     */
    public boolean isDateAfter(Date cutoff) {
        if (date != null) {
            return BitbucketUtil.asDate(date) > cutoff.getTime();
        }
        return getTarget() != null && getTarget().getDate() != null && getTarget().getDate().after(cutoff);
    }
}
