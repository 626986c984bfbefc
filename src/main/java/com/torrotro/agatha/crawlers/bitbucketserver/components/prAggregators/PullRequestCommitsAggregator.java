/*
 * Gathers all commits of one pull request from a Bitbucket Server instance and stores them on the
 * PullRequest passed to populate. getCommits requests pages through a ResponseFetcher wrapping the
 * crawler, building each page URL from the job message's base URL, project key, repo slug and pull
 * request id. It begins at offset 0 with MAX_PAGE_SIZE, appends each page's values in order, and
 * moves to the server-given nextPageStart until a page is empty or flagged as last.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.components.prAggregators;

import com.torrotro.agatha.crawlers.bitbucketserver.BitbucketServerCrawler;
import com.torrotro.agatha.crawlers.bitbucketserver.BitbucketServerURLHelper;
import com.torrotro.agatha.crawlers.bitbucketserver.components.BitbucketServerConstants;
import com.torrotro.agatha.crawlers.bitbucketserver.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.bitbucketserver.components.ResponseFetcher;
import com.torrotro.agatha.crawlers.bitbucketserver.messages.BitbucketServerPullRequestJobMessage;
import com.torrotro.agatha.crawlers.bitbucketserver.models.Commit;
import com.torrotro.agatha.crawlers.bitbucketserver.models.PullRequest;
import com.torrotro.agatha.crawlers.bitbucketserver.models.dtos.CommitsResponse;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class PullRequestCommitsAggregator implements PRDataAggregator {
    private final BitbucketServerPullRequestJobMessage message;
    private final ResponseFetcher<BitbucketServerCrawler> responseFetcher;

    public PullRequestCommitsAggregator(BitbucketServerPullRequestJobMessage message,
                                        BitbucketServerCrawler crawler) {
        this.message = message;
        this.responseFetcher = new ResponseFetcher<>(crawler);
    }

    @Override
    public void populate(PullRequest pullRequest) throws CrawlerWorkException {
        // Fetching finishes before the setter runs, so a CrawlerWorkException leaves the pull
        // request's commits untouched.
        pullRequest.setCommits(getCommits());
    }

    private List<Commit> getCommits() throws CrawlerWorkException {
        URL url = prCommitsUrl(0, BitbucketServerConstants.MAX_PAGE_SIZE);
        List<Commit> commits = new ArrayList<>();

        CrawledDataWrappedResponse<CommitsResponse> response;

        do {
            response = responseFetcher.fetchEntity(CommitsResponse.class, url);

            // An empty page ends the loop and returns whatever was collected so far, which may be
            // an empty list.
            if (CrawledDataWrappedResponse.isEmpty(response)) {
                break;
            }

            commits.addAll(response.getEntity().getValues());

            if (CrawledDataWrappedResponse.isLastPage(response)) {
                break;
            }

            // For example, a page with nextPageStart 50 leads to a request for offset 50 with the
            // same page size.
            url = prCommitsUrl(response.getEntity().getNextPageStart(), BitbucketServerConstants.MAX_PAGE_SIZE);

        } while (!CrawledDataWrappedResponse.isEmpty(response));

        return commits;
    }

    private URL prCommitsUrl(int offset, int limit) throws CrawlerWorkException {
        // As with activities, the helper receives limit before offset.
        return BitbucketServerURLHelper.pullRequestCommitsURL(message.getBaseUrl(), limit, offset,
                message.getProjectKey(), message.getRepoSlug(), Long.toString(message.getId()));
    }
}
