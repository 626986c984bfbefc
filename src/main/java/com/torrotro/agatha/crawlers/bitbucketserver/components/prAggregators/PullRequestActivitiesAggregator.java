/*
 * Collects every activity of one pull request on a Bitbucket Server instance by paging through its
 * activities listing, then stores the full list on the given PullRequest. The job message supplies
 * the base URL, project key, repo slug and pull request id for each page URL, and a
 * ResponseFetcher built from the crawler performs each request. Paging starts at offset 0 with
 * MAX_PAGE_SIZE and follows the server's nextPageStart until a page comes back empty or marked
 * last.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.components.prAggregators;

import com.torrotro.agatha.crawlers.bitbucketserver.BitbucketServerCrawler;
import com.torrotro.agatha.crawlers.bitbucketserver.BitbucketServerURLHelper;
import com.torrotro.agatha.crawlers.bitbucketserver.components.BitbucketServerConstants;
import com.torrotro.agatha.crawlers.bitbucketserver.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.bitbucketserver.components.ResponseFetcher;
import com.torrotro.agatha.crawlers.bitbucketserver.messages.BitbucketServerPullRequestJobMessage;
import com.torrotro.agatha.crawlers.bitbucketserver.models.Activity;
import com.torrotro.agatha.crawlers.bitbucketserver.models.PullRequest;
import com.torrotro.agatha.crawlers.bitbucketserver.models.dtos.ActivitiesResponse;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class PullRequestActivitiesAggregator implements PRDataAggregator {
    private final BitbucketServerPullRequestJobMessage message;
    private final ResponseFetcher<BitbucketServerCrawler> responseFetcher;

    public PullRequestActivitiesAggregator(BitbucketServerPullRequestJobMessage message,
                                           BitbucketServerCrawler crawler) {
        this.message = message;
        this.responseFetcher = new ResponseFetcher<>(crawler);
    }

    @Override
    public void populate(PullRequest pullRequest) throws CrawlerWorkException {
        URL url = prActivitiesUrl(0, BitbucketServerConstants.MAX_PAGE_SIZE);

        List<Activity> activities = new ArrayList<>();

        CrawledDataWrappedResponse<ActivitiesResponse> response;

        do {
            response = responseFetcher.fetchEntity(ActivitiesResponse.class, url);

            // An empty response stops paging, but activities from earlier pages are still set on
            // the pull request.
            if (CrawledDataWrappedResponse.isEmpty(response)) {
                break;
            }

            activities.addAll(response.getEntity().getValues());

            if (CrawledDataWrappedResponse.isLastPage(response)) {
                break;
            }

            // The server decides the next offset. For example, nextPageStart 25 asks for the page
            // starting at item 25.
            url = prActivitiesUrl(response.getEntity().getNextPageStart(), BitbucketServerConstants.MAX_PAGE_SIZE);

        } while (!CrawledDataWrappedResponse.isEmpty(response));

        pullRequest.setActivities(activities);
    }

    private URL prActivitiesUrl(int offset, int limit) throws CrawlerWorkException {
        // The helper takes limit before offset, the reverse of this method's parameters, and a
        // null message id fails when it is unboxed.
        return BitbucketServerURLHelper.pullRequestActivitiesURL(message.getBaseUrl(), limit, offset,
                message.getProjectKey(), message.getRepoSlug(), Long.toString(message.getId()));
    }

}
