/*
 * Describes a job for one commit, named by id, inside a repository. It inherits the paged commits
 * job's fields, but its url() ignores page and limit and addresses that single commit. The key
 * uses the prefix 8-job-.
 */
package com.torrotro.agatha.crawlers.github.messages;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.github.GithubUrlHelper;

import java.net.URL;

public class GithubCommitJobMessage extends GithubCommitsJobMessage {

    /**
     * Stays null until setId is called, and url() passes it on as given.
     */
    private String id;

    @Override
    public URL url() throws CrawlerWorkException {
        return GithubUrlHelper.commitURL(getBaseUrl(), getOrgName(), getRepoName(), id);
    }

    public GithubCommitJobMessage setId(String id) {
        this.id = id;
        return this;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getMessageKey() {
        return makeGithubMessageKey("8-job-");
    }

}
