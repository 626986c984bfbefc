/*
 * Abstract base for messages scoped to one repository, adding its identifiers and link map to the
 * team fields. It declares no crawlUrl. Subclasses without their own override therefore use the
 * team rule: an explicit url, or else an entity listing built from entityUrl and pagelen.
 */
package com.torrotro.agatha.crawlers.bitbucket.messages;

import java.util.Map;

/**
 * <p/>
 * Bitbucket Repository JobMessage
 */
public abstract class BitbucketRepoJobMessage extends BitbucketTeamJobMessage {
    private String repoId;
    private String repoName;
    private String repoFullName;
    /**
     * Maps link names to URLs and is stored exactly as given, so it may be null.
     */
    private Map<String, String> repoLinks;

    public String getRepoId() {
        return repoId;
    }

    /**
     * These setters return the repository-level type, so chaining keeps that type but not the
     * concrete subclass.
     */
    public BitbucketRepoJobMessage setRepoId(String repoId) {
        this.repoId = repoId;
        return this;
    }

    public String getRepoName() {
        return repoName;
    }

    public BitbucketRepoJobMessage setRepoName(String repoName) {
        this.repoName = repoName;
        return this;
    }

    public String getRepoFullName() {
        return repoFullName;
    }

    public BitbucketRepoJobMessage setRepoFullName(String repoFullName) {
        this.repoFullName = repoFullName;
        return this;
    }

    public Map<String, String> getRepoLinks() {
        return repoLinks;
    }

    public BitbucketRepoJobMessage setRepoLinks(Map<String, String> repoLinks) {
        this.repoLinks = repoLinks;
        return this;
    }

}
