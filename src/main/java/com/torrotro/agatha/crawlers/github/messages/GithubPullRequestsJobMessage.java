/*
 * Describes a job that fetches one page of a repository's pull requests, sized by the inherited
 * limit and page. Its key is "2-pr--" followed by the address past the base URL.
 */
package com.torrotro.agatha.crawlers.github.messages;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.github.GithubUrlHelper;

import java.net.URL;

public class GithubPullRequestsJobMessage extends GithubRepoJobMessage {

    @Override
    public URL url() throws CrawlerWorkException {
        return GithubUrlHelper.pullRequestsURL(getBaseUrl(), getLimit(), getPage(), getOrgName(), getRepoName());
    }

    @Override
    public String getMessageKey() {
        return makeGithubMessageKey("2-pr-");
    }

}
