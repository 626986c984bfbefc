/*
 * Crawls one page of a repository's branches. It fetches the branch list from message.url()
 * through GithubResponseFetcher.fetchEntities into a CollectionResponse of Branch, then passes the
 * distinct head commit shas to sendCommitDepthJobMessages, which skips commits already requested.
 * As a Paginated crawl, it can also build the message for the following page.
 */
package com.torrotro.agatha.crawlers.github.services;

import com.fasterxml.jackson.core.type.TypeReference;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.github.GithubCrawler;
import com.torrotro.agatha.crawlers.github.components.GithubResponseFetcher;
import com.torrotro.agatha.crawlers.github.messages.GithubBranchJobMessage;
import com.torrotro.agatha.crawlers.github.messages.GithubJobMessage;
import com.torrotro.agatha.crawlers.github.models.Branch;
import com.torrotro.agatha.crawlers.github.models.dtos.CollectionResponse;
import com.torrotro.agatha.crawlers.shared.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.shared.services.Paginated;
import com.torrotro.impact.api.BaseCrawlerMessage;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GithubBranchCrawl extends GithubBaseCrawl<GithubBranchJobMessage, CollectionResponse> implements Paginated {
    private static final Logger logger = LoggerFactory.getLogger(GithubBranchCrawl.class);

    public GithubBranchCrawl(GithubCrawler crawler, GithubBranchJobMessage message, BaseCrawlerMessage dataMessage) {
        super(crawler, message, dataMessage, new GithubResponseFetcher(crawler));
    }

    /**
     * Copies the current message into a new GithubBranchJobMessage with the same limit and the
     * page returned by message.nextPage(), wrapped as a data message under the class's simple
     * name. Reflection failures become CrawlerWorkException.
     */
    @Override
    protected BaseCrawlerMessage newMessage() throws CrawlerWorkException {
        try {
            GithubJobMessage msg = crawler.generateNewMessage(GithubBranchJobMessage.class, message)
                    .setLimit(message.getLimit())
                    .setPage(message.nextPage());
            return createDataMessage(GithubBranchJobMessage.class.getSimpleName(), msg);
        } catch (IllegalAccessException | InstantiationException e) {
            throw new CrawlerWorkException(e);
        }
    }

    @Override
    protected CrawledDataWrappedResponse<CollectionResponse> processGithubMessage() throws CrawlerWorkException {
        logger.debug("Process GithubBranchJobMessage for endpoint {} - org {}, repo - {} ",
                message.getBaseUrl(),
                message.getOrgName(),
                message.getRepoName());

        // The anonymous TypeReference keeps the List<Branch> element type at runtime, so the JSON
        // array deserializes into Branch objects.
        CrawledDataWrappedResponse<CollectionResponse> crawledDataWrappedResponse =
                getResponseFetcher()
                        .fetchEntities(
                                new TypeReference<List<Branch>>() {
                                },
                                message.url());
        // Commit jobs are queued before the response is returned, so a failure while queuing
        // propagates out and the response is never returned.
        handleResponse(crawledDataWrappedResponse.getEntity());
        return crawledDataWrappedResponse;
    }

    /**
     * The raw CollectionResponse is treated as CollectionResponse<Branch>, which depends on the
     * TypeReference above. An empty page logs zero and queues nothing.
     */
    private void handleResponse(CollectionResponse<Branch> response) throws CrawlerWorkException {
        logger.debug("Found {} branches in org - {}, repo - {}",
                response.getResults().size(), message.getOrgName(), message.getRepoName());

        List<Branch> branches = response.getResults();
        // Collecting to a set means branches that share a head commit produce one job; for
        // example, two branches on the same sha send a single message.
        sendCommitDepthJobMessages(message, branches.stream().map(Branch::getCommitSha).collect(Collectors.toSet()));
    }
}
