/*
 * Describes a job that fetches one page of a repository's branches. url() builds the paged
 * branches address from the inherited base URL, limit, page, organisation and repository, and the
 * message key carries the prefix "3".
 */
package com.torrotro.agatha.crawlers.github.messages;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.github.GithubUrlHelper;

import java.net.URL;

public class GithubBranchJobMessage extends GithubRepoJobMessage {

    @Override
    public URL url() throws CrawlerWorkException {
        return GithubUrlHelper.branchesURL(getBaseUrl(), getLimit(), getPage(), getOrgName(), getRepoName());
    }

    @Override
    public String getMessageKey() {
        return makeGithubMessageKey("3");
    }

}
