/*
 * Describes a job for a tag known by an id and by the sha of the commit it points at. url()
 * addresses that commit, not a tag object, and the key carries the prefix 6-job-.
 */
package com.torrotro.agatha.crawlers.github.messages;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.github.GithubUrlHelper;

import java.net.URL;

public class GithubSimpleTagJobMessage extends GithubRepoJobMessage {

    /**
     * The id appears in neither the URL nor the key. Two messages with the same commit sha but
     * different ids therefore produce the same key.
     */
    private String id;
    private String commitSha;

    public String getId() {
        return id;
    }

    public GithubSimpleTagJobMessage setId(String id) {
        this.id = id;
        return this;
    }

    public String getCommitSha() {
        return commitSha;
    }

    public GithubSimpleTagJobMessage setCommitSha(String commitSha) {
        this.commitSha = commitSha;
        return this;
    }

    @Override
    public URL url() throws CrawlerWorkException {
        return GithubUrlHelper.commitURL(getBaseUrl(), getOrgName(), getRepoName(), commitSha);
    }

    @Override
    public String getMessageKey() {
        return makeGithubMessageKey("6-job-");
    }

}
