/*
 * Abstract base for jobs scoped to one repository. It adds the repository's id and name and the
 * organisation's id to the inherited fields. url() stays the inherited one, so only subclasses
 * that override it put the repository name into the address. Its key uses the prefix 1-repo-.
 */
package com.torrotro.agatha.crawlers.github.messages;

public abstract class GithubRepoJobMessage extends GithubJobMessage {
    /**
     * The two ids default to 0 and are read by callers; no url() or key shown here uses them.
     */
    private int repoId;
    private String repoName;
    private int orgId;

    public int getRepoId() {
        return repoId;
    }

    public GithubRepoJobMessage setRepoId(int repoId) {
        this.repoId = repoId;
        return this;
    }

    public String getRepoName() {
        return repoName;
    }

    public GithubRepoJobMessage setRepoName(String repoName) {
        this.repoName = repoName;
        return this;
    }

    public int getOrgId() {
        return orgId;
    }

    public GithubRepoJobMessage setOrgId(int orgId) {
        this.orgId = orgId;
        return this;
    }

    @Override
    public String getMessageKey() {
        return makeGithubMessageKey("1-repo-");
    }

}
