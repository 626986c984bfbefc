package com.torrotro.agatha.crawlers.bitbucket.messages;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.torrotro.agatha.crawlers.bitbucket.BitbucketUrlHelper;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;

import java.net.URL;

/**
 * <p/>
 * Bitbucket Commits JobMessage
 */
public class BitbucketCommitsJobMessage extends BitbucketRepoJobMessage {
    /**
     * This override drops the team-level rule, so a set url field is never used. Only entityUrl
     * feeds commitsUrl, and any failure comes from that helper.
     */
    @Override
    @JsonIgnore
    public URL crawlUrl() throws CrawlerWorkException {
        return BitbucketUrlHelper.commitsUrl(this.getEntityUrl());
    }
}
