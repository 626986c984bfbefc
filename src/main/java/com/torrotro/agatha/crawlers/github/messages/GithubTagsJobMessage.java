/*
 * Describes a job that lists a repository's tags. Unlike the other list jobs, its url() passes
 * neither page nor limit, so nextPage changes the page field but neither the address nor the key.
 */
package com.torrotro.agatha.crawlers.github.messages;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.github.GithubUrlHelper;

import java.net.URL;

public class GithubTagsJobMessage extends GithubRepoJobMessage {

    @Override
    public URL url() throws CrawlerWorkException {
        return GithubUrlHelper.tagsURL(getBaseUrl(), getOrgName(), getRepoName());
    }

    @Override
    public String getMessageKey() {
        return makeGithubMessageKey("4-tags-");
    }

}
