/*
 * Fills a pull request's commit list by walking the paged commits endpoint linked from that pull
 * request. populate is the entry point from PRDataAggregator and delegates to getCommits.
 * getCommits fetches each page through a ResponseFetcher bound to the crawler, appends the page's
 * values, and follows the page's next link. Paging stops as soon as a page comes back empty or
 * reports no next page.
 */
package com.torrotro.agatha.crawlers.bitbucket.components.prAggregators;

import com.torrotro.agatha.crawlers.bitbucket.BitbucketCrawler;
import com.torrotro.agatha.crawlers.bitbucket.BitbucketUrlHelper;
import com.torrotro.agatha.crawlers.bitbucket.messages.BitbucketPRJobMessage;
import com.torrotro.agatha.crawlers.bitbucket.models.Commit;
import com.torrotro.agatha.crawlers.bitbucket.models.PullRequest;
import com.torrotro.agatha.crawlers.bitbucket.models.dtos.CommitResponse;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.shared.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.shared.components.ResponseFetcher;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;

public class PRCommitsAggregator implements PRDataAggregator {

    private final BitbucketPRJobMessage message;
    private final ResponseFetcher<BitbucketCrawler> responseFetcher;

    public PRCommitsAggregator(final BitbucketPRJobMessage message, final BitbucketCrawler crawler) {
        this.message = message;
        // Each aggregator gets its own fetcher that wraps the crawler passed in.
        this.responseFetcher = new ResponseFetcher<>(crawler);
    }

    @Override
    public void populate(final PullRequest pullRequest) throws CrawlerWorkException {
        // The commit list is replaced only after every page has been fetched, so a
        // CrawlerWorkException from any page leaves the pull request untouched.
        pullRequest.setCommits(getCommits(pullRequest));
    }

    private List<Commit> getCommits(final PullRequest pr) throws CrawlerWorkException {

        // The first page URL is built from the pull request's "commits" link, with 30 passed to
        // the helper.
        URL url = BitbucketUrlHelper.prDataURL(pr.linkFor("commits"), 30);
        List<Commit> commits = new ArrayList<>();
        CrawledDataWrappedResponse<CommitResponse> commitResponse;
        // follow the "next" links until a page is empty or there is no next page
        do {
            commitResponse = responseFetcher.fetchEntity(CommitResponse.class, url);
            // Stopping here, before addAll, keeps a null entity or null value list from being
            // read. For example, a first page with 30 values and a next link is added; if the
            // second page has 0 values, the loop breaks and returns those 30 commits.
            if (isEmpty(commitResponse)) break;
            commits.addAll(commitResponse.getEntity().getValues());
            if (!commitResponse.getEntity().hasNext()) break;

            // The next link is parsed with OkHttp's HttpUrl. HttpUrl.parse returns null for a
            // string it cannot parse, so that case ends in a NullPointerException rather than a
            // CrawlerWorkException.
            url = HttpUrl.parse(commitResponse.getEntity().getNext()).url();
        }
        while (!isEmpty(commitResponse));

        // When the first page is empty, this is an empty list, not null.
        return commits;
    }
}
