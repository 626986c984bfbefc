/*
 * Job message for one pull request, adding its numeric id and a version to the repository fields.
 * Its crawl URL rule is inherited from the team message.
 */
package com.torrotro.agatha.crawlers.bitbucket.messages;

public class BitbucketPRJobMessage extends BitbucketRepoJobMessage {

    private int id;
    /**
     * Boxed so that an absent version stays null, whereas id defaults to 0.
     */
    private Long version;

    public int getId() {
        return id;
    }

    public BitbucketPRJobMessage setId(int id) {
        this.id = id;
        return this;
    }

    public Long getVersion() {
        return version;
    }

    public BitbucketPRJobMessage setVersion(final Long version) {
        this.version = version;
        return this;
    }
}
