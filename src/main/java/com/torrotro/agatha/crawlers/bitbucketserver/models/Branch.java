package com.torrotro.agatha.crawlers.bitbucketserver.models;

/**
 * A branch, also used for a pull request's "fromRef".
 */
public class Branch extends BaseEntity {
    private String latestCommit;

    public String getLatestCommit() {
        return latestCommit;
    }
}
