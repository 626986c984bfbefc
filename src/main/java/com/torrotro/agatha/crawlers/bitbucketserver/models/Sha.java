package com.torrotro.agatha.crawlers.bitbucketserver.models;

/**
 * A commit reference, as listed in a commit's "parents".
 */
public class Sha {
    private String id;

    public String getId() {
        return id;
    }
}
