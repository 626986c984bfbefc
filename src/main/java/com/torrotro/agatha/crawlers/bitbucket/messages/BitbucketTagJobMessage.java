/*
 * Job message for a single tag, carrying its name and version on top of the repository fields. It
 * inherits the team message's crawl URL rule.
 */
package com.torrotro.agatha.crawlers.bitbucket.messages;

/**
 * <p/>
 * Bitbucket Tag JobMessage
 */
public class BitbucketTagJobMessage extends BitbucketRepoJobMessage {
    private String name;
    /**
     * Here version is a String, unlike the Long version on the pull request message.
     */
    private String version;

    public String getName() {
        return name;
    }

    public BitbucketTagJobMessage setName(String name) {
        this.name = name;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public BitbucketTagJobMessage setVersion(String version) {
        this.version = version;
        return this;
    }
}
