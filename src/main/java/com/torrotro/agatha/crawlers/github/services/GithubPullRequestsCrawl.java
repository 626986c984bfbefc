/*
 * Turns one page of a repository's pull-request listing into single-pull-request jobs.
 * processGithubMessage fetches the page at message.url(), sends one job message per entry through
 * handleResponse and sendMessage, then returns the fetched page. newMessage builds the message for
 * the following page, which is how this Paginated crawl moves through the listing.
 */
package com.torrotro.agatha.crawlers.github.services;

import com.fasterxml.jackson.core.type.TypeReference;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.github.GithubCrawler;
import com.torrotro.agatha.crawlers.github.components.GithubResponseFetcher;
import com.torrotro.agatha.crawlers.github.messages.GithubJobMessage;
import com.torrotro.agatha.crawlers.github.messages.GithubPullRequestJobMessage;
import com.torrotro.agatha.crawlers.github.messages.GithubPullRequestsJobMessage;
import com.torrotro.agatha.crawlers.github.models.PullRequest;
import com.torrotro.agatha.crawlers.github.models.dtos.CollectionResponse;
import com.torrotro.agatha.crawlers.shared.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.shared.services.Paginated;
import com.torrotro.impact.api.BaseCrawlerMessage;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists a repository's pull requests one page at a time and sends one GithubPullRequestJobMessage
 * per pull request found.
 */
public class GithubPullRequestsCrawl extends GithubBaseCrawl<GithubPullRequestsJobMessage, CollectionResponse<PullRequest>>
        implements Paginated {
    private static final Logger logger = LoggerFactory.getLogger(GithubPullRequestsCrawl.class);

    /**
     * The received data message goes to the base class together with a new fetcher tied to this
     * crawler.
     */
    public GithubPullRequestsCrawl(GithubCrawler crawler, GithubPullRequestsJobMessage message, BaseCrawlerMessage dataMessage) {
        super(crawler, message, dataMessage, new GithubResponseFetcher(crawler));
    }

    @Override
    protected BaseCrawlerMessage newMessage() throws CrawlerWorkException {
        try {
            // The assignment compiles only because GithubPullRequestsJobMessage is a
            // GithubJobMessage, which is what provides setLimit and setPage.
            GithubJobMessage msg = crawler.generateNewMessage(GithubPullRequestsJobMessage.class, message);
            // The follow-up message keeps the current page size and asks for the next page.
            msg.setLimit(message.getLimit()).setPage(message.nextPage());
            // The data message is labelled with the simple class name, so it is the same type as
            // the message being handled now.
            return createDataMessage(GithubPullRequestsJobMessage.class.getSimpleName(), msg);
        } catch (IllegalAccessException | InstantiationException e) {
            throw new CrawlerWorkException(e);
        }
    }

    @Override
    protected CrawledDataWrappedResponse<CollectionResponse<PullRequest>> processGithubMessage() throws CrawlerWorkException {
        logger.debug("Process GithubPullRequestsJobMessage for endpoint {} - org {}, repo - {} ", message.getBaseUrl(),
                message.getOrgName(), message.getRepoName());

        // The anonymous TypeReference subclass keeps the generic element type, so the JSON array
        // is read as PullRequest objects.
        CrawledDataWrappedResponse<CollectionResponse<PullRequest>> crawledDataWrappedResponse = getResponseFetcher()
                .fetchEntities(new TypeReference<List<PullRequest>>() {
                }, message.url());

        // Every per-pull-request message is sent before the page is returned, so a failure while
        // sending means the page is never returned.
        handleResponse(crawledDataWrappedResponse.getEntity());

        return crawledDataWrappedResponse;
    }

    private void handleResponse(CollectionResponse<PullRequest> response) throws CrawlerWorkException {
        logger.debug("Found {} Pull Requests in org - {}, repo - {}", response.getResults().size(), message.getOrgName(),
                message.getRepoName());

        List<PullRequest> pullRequests = response.getResults();
        // An empty page sends nothing; the page is still returned to the caller.
        for (PullRequest pullRequest : pullRequests) {
            // Messages go out one at a time, so an exception here skips the remaining pull
            // requests on this page.
            sendMessage(pullRequest);
        }
    }

    private void sendMessage(PullRequest pullRequest) throws CrawlerWorkException {
        try {
            // Built from this list message, with only the pull request number set here.
            GithubPullRequestJobMessage msg = crawler.generateNewMessage(GithubPullRequestJobMessage.class, message);
            // The number from the fetched pull request is what the single-pull-request crawl later
            // places in its URL.
            msg.setNumber(pullRequest.getNumber());
            crawler.sendCrawlerTaskMessage(createDataMessage(GithubPullRequestJobMessage.class.getSimpleName(), msg));
        } catch (IllegalAccessException | InstantiationException e) {
            // Failures from the reflective construction in generateNewMessage are wrapped in a
            // CrawlerWorkException.
            throw new CrawlerWorkException(e);
        }
    }

}
