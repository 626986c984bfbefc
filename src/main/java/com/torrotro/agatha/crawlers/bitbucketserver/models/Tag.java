package com.torrotro.agatha.crawlers.bitbucketserver.models;

public class Tag extends BaseEntity {
    private String id;
    private String displayId;
    private String latestCommit;

    /**
     * The full ref name, e.g. "refs/tags/v1"; getDisplayId() is the short name.
     */
    public String getId() {
        return id;
    }

    public String getDisplayId() {
        return displayId;
    }

    public String getLatestCommit() {
        return latestCommit;
    }
}
