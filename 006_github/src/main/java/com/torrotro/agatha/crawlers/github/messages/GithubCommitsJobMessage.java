package com.torrotro.agatha.crawlers.github.messages;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.github.GithubUrlHelper;

import java.net.URL;
import java.util.Date;

/**
 * Job for pages of a repository's commits.
 */
public class GithubCommitsJobMessage extends GithubRepoJobMessage {

    /**
     * This is an overload, not an override. The no-arg url(), and so the message key, still come
     * from GithubJobMessage.
     */
    public URL url(Date validDate) throws CrawlerWorkException {
        return GithubUrlHelper.commitsURL(getBaseUrl(), getLimit(), getPage(), getOrgName(), getRepoName(), validDate);
    }

    @Override
    public String getMessageKey() {
        return makeGithubMessageKey("3-commits-");
    }

}
