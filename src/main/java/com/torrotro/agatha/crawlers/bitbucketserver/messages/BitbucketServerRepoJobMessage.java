/*
 * Holds repository and project identity on top of the inherited base URL, limit and offset. The
 * subclasses shown build their URLs from the project key and repo slug, while the ids and names
 * are only stored and returned here. Numeric ids are int here, whereas the pull request id in the
 * subclass is Long.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.messages;

/**
 * Common base for repository-specific job messages.
 */
public abstract class BitbucketServerRepoJobMessage extends BitbucketServerJobMessage {
    private String repoSlug;
    private int repoId;
    private String repoName;
    private String projectKey;
    private int projectId;
    private String projectName;

    public String getRepoSlug() {
        return repoSlug;
    }

    /**
     * Setters return this typed as the base class, so in a chain any subclass-specific setter must
     * come before them or needs a cast.
     */
    public BitbucketServerRepoJobMessage setRepoSlug(String repoSlug) {
        this.repoSlug = repoSlug;
        return this;
    }

    public int getRepoId() {
        return this.repoId;
    }

    public BitbucketServerRepoJobMessage setRepoId(int repoId) {
        this.repoId = repoId;
        return this;
    }

    public String getRepoName() {
        return repoName;
    }

    public BitbucketServerRepoJobMessage setRepoName(String repoName) {
        this.repoName = repoName;
        return this;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public BitbucketServerRepoJobMessage setProjectKey(String projectKey) {
        this.projectKey = projectKey;
        return this;
    }

    public int getProjectId() {
        return projectId;
    }

    public BitbucketServerRepoJobMessage setProjectId(int projectId) {
        this.projectId = projectId;
        return this;
    }

    public String getProjectName() {
        return projectName;
    }

    public BitbucketServerRepoJobMessage setProjectName(String projectName) {
        this.projectName = projectName;
        return this;
    }
}
