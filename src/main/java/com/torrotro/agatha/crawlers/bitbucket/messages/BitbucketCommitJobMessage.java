/*
 * Job message for a single commit, adding its hash to the repository fields inherited through the
 * commits message. Unlike its parent, it crawls the message's own url exactly as given.
 */
package com.torrotro.agatha.crawlers.bitbucket.messages;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * <p/>
 * Bitbucket Commit JobMessage
 */
public class BitbucketCommitJobMessage extends BitbucketCommitsJobMessage {
    private String commitHash;

    public String getCommitHash() {
        return commitHash;
    }

    public BitbucketCommitJobMessage setCommitHash(String commitHash) {
        this.commitHash = commitHash;
        return this;
    }

    /**
     * If url was never set, the URL constructor throws MalformedURLException, which is rethrown as
     * CrawlerWorkException. JsonIgnore keeps this computed value out of serialized messages.
     */
    @Override
    @JsonIgnore
    public URL crawlUrl() throws CrawlerWorkException {
        try {
            return new URL(this.getUrl());
        } catch (MalformedURLException e) {
            throw new CrawlerWorkException(e);
        }
    }
}
