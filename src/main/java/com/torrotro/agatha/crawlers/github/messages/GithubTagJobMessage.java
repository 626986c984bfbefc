/*
 * Describes a job for one tag object, named by id, in the inherited organisation and repository.
 * url() passes that id to the tag address and ignores page and limit, and the key carries the
 * prefix 7-job-.
 */
package com.torrotro.agatha.crawlers.github.messages;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.github.GithubUrlHelper;

import java.net.URL;

public class GithubTagJobMessage extends GithubTagsJobMessage {

    private String id;

    @Override
    public URL url() throws CrawlerWorkException {
        return GithubUrlHelper.tagURL(getBaseUrl(), getOrgName(), getRepoName(), id);
    }

    public GithubTagJobMessage setId(String id) {
        this.id = id;
        return this;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getMessageKey() {
        return makeGithubMessageKey("7-job-");
    }

}
