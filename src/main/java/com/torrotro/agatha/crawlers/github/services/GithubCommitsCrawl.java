/*
 * Crawls one page of a repository's commit list, using a URL built with the crawler's oldest valid
 * date, and queues an individual commit job for each sha on the page. As a Paginated crawl, it
 * builds the next page's message with the same limit. Each queued GithubCommitJobMessage is later
 * handled by GithubCommitCrawl, which saves the commit and may queue its parents.
 */
package com.torrotro.agatha.crawlers.github.services;

import com.fasterxml.jackson.core.type.TypeReference;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.github.GithubCrawler;
import com.torrotro.agatha.crawlers.github.components.GithubResponseFetcher;
import com.torrotro.agatha.crawlers.github.messages.GithubCommitsJobMessage;
import com.torrotro.agatha.crawlers.github.messages.GithubJobMessage;
import com.torrotro.agatha.crawlers.github.models.Commit;
import com.torrotro.agatha.crawlers.github.models.dtos.CollectionResponse;
import com.torrotro.agatha.crawlers.shared.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.shared.services.Paginated;
import com.torrotro.impact.api.BaseCrawlerMessage;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GithubCommitsCrawl extends GithubBaseCrawl<GithubCommitsJobMessage, CollectionResponse> implements Paginated {
    private static final Logger logger = LoggerFactory.getLogger(GithubCommitsCrawl.class);

    public GithubCommitsCrawl(GithubCrawler crawler, GithubCommitsJobMessage message, BaseCrawlerMessage dataMessage) {
        super(crawler, message, dataMessage, new GithubResponseFetcher(crawler));
    }

    /**
     * Mirrors the branch crawl: same limit, page taken from message.nextPage(), and reflection
     * failures rethrown as CrawlerWorkException.
     */
    @Override
    protected BaseCrawlerMessage newMessage() throws CrawlerWorkException {
        try {
            GithubJobMessage msg = crawler.generateNewMessage(GithubCommitsJobMessage.class, message)
                    .setLimit(message.getLimit())
                    .setPage(message.nextPage());
            return createDataMessage(GithubCommitsJobMessage.class.getSimpleName(), msg);
        } catch (IllegalAccessException | InstantiationException e) {
            throw new CrawlerWorkException(e);
        }
    }

    @Override
    protected CrawledDataWrappedResponse<CollectionResponse> processGithubMessage() throws CrawlerWorkException {
        logger.debug("Process GithubCommitsJobMessage for endpoint {} - org {}, repo - {} ",
                message.getBaseUrl(),
                message.getOrgName(),
                message.getRepoName());

        // Unlike the branch crawl, the URL is built by passing the crawler's oldest valid date to
        // message.url, and the TypeReference keeps the List<Commit> element type for
        // deserialization.
        CrawledDataWrappedResponse<CollectionResponse> crawledDataWrappedResponse =
                getResponseFetcher()
                        .fetchEntities(
                                new TypeReference<List<Commit>>() {
                                },
                                message.url(crawler.getOldestValidDate()));
        handleResponse(crawledDataWrappedResponse.getEntity());
        return crawledDataWrappedResponse;
    }

    /**
     * Listed commits are not checked with isValidCommit here; that check runs when each commit's
     * own job fetches it. An empty page logs zero and queues nothing.
     */
    private void handleResponse(CollectionResponse<Commit> response) throws CrawlerWorkException {
        logger.debug("Found {} commits in org - {}, repo - {}",
                response.getResults().size(), message.getOrgName(), message.getRepoName());

        List<Commit> commits = response.getResults();
        // Shas already requested are skipped by sendCommitDepthJobMessages, for example ones
        // reached earlier by walking parents from a branch head.
        sendCommitDepthJobMessages(message, commits.stream().map(Commit::getSha).collect(Collectors.toSet()));
    }
}
