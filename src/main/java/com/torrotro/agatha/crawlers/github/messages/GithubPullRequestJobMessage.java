/*
 * Describes a job for a single pull request, chosen by its number inside the inherited
 * organisation and repository. url() turns the number to text for the address and ignores page and
 * limit. The key carries the prefix 5-job-.
 */
package com.torrotro.agatha.crawlers.github.messages;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.github.GithubUrlHelper;

import java.net.URL;

public class GithubPullRequestJobMessage extends GithubPullRequestsJobMessage {

    /**
     * Defaults to 0 until setNumber is called, and url() would then address number 0.
     */
    private int number;

    @Override
    public URL url() throws CrawlerWorkException {
        return GithubUrlHelper.pullRequestURL(getBaseUrl(), getOrgName(), getRepoName(), String.valueOf(number));
    }

    public int getNumber() {
        return number;
    }

    public GithubPullRequestJobMessage setNumber(int number) {
        this.number = number;
        return this;
    }

    @Override
    public String getMessageKey() {
        return makeGithubMessageKey("5-job-");
    }

}
