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
     * This is an overload, not an override. The no-arg url() still comes from GithubJobMessage.
     */
    public URL url(Date validDate) throws CrawlerWorkException {
        return GithubUrlHelper.commitsURL(getBaseUrl(), getLimit(), getPage(), getOrgName(), getRepoName(), validDate);
    }

    @Override
    public String getMessageKey() {
        // The inherited url() lists the user's repositories, so the key names this repository's
        // page itself, without the since date, which moves with every run.
        return String.format("3-commits--/repos/%s/%s/commits?per_page=%d&page=%d", getOrgName(), getRepoName(), getLimit(), getPage());
    }

}
