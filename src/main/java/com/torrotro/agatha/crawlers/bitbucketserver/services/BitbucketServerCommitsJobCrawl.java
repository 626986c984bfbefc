/*
 * Fetches one page of a repository's commit list, keeps the commits that pass isValidCommit, and
 * hands their ids to sendCommitDepthJobMessages for deeper crawling. The base paginated crawl
 * drives it: processMessage fetches and handles the current page, and newMessage builds the
 * follow-up message for the next page with the same limit and the next offset.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.services;

import com.torrotro.agatha.crawlers.bitbucketserver.BitbucketServerCrawler;
import com.torrotro.agatha.crawlers.bitbucketserver.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.bitbucketserver.messages.BitbucketServerCommitsJobMessage;
import com.torrotro.agatha.crawlers.bitbucketserver.messages.BitbucketServerJobMessage;
import com.torrotro.agatha.crawlers.bitbucketserver.models.Commit;
import com.torrotro.agatha.crawlers.bitbucketserver.models.dtos.CommitsResponse;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.impact.api.BaseCrawlerMessage;

import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitbucketServerCommitsJobCrawl extends
    BasePaginatedCrawl<BitbucketServerCommitsJobMessage, CommitsResponse> {

    private static final Logger logger = LoggerFactory.getLogger(BitbucketServerCommitsJobCrawl.class);

    public BitbucketServerCommitsJobCrawl(BitbucketServerCrawler crawler, BitbucketServerCommitsJobMessage message,
                            BaseCrawlerMessage dataMessage) {
        super(crawler, message,dataMessage);
    }

    @Override
    protected BaseCrawlerMessage newMessage() throws CrawlerWorkException {
        try {
            BitbucketServerJobMessage dm
                = crawler.generateNewMessage(BitbucketServerCommitsJobMessage.class, message)
                .setLimit(message.getLimit())
                .setOffset(message.nextOffSet());
            return createDataMessage(message, BitbucketServerCommitsJobMessage.class.getSimpleName(), dm);
        } catch (IllegalAccessException | InstantiationException e) {
            throw new CrawlerWorkException(e);
        }
    }

    @Override
    protected CrawledDataWrappedResponse<CommitsResponse> processMessage() throws CrawlerWorkException {
        logger.debug(
            "Process BitbucketServerCommitsJobMessage for endpoint {} - project {}, repo - {} ",
            message.getBaseUrl(),
            message.getProjectKey(),
            message.getRepoSlug());
        // The page is handled before it is returned, so commit depth jobs for this page are
        // already dispatched by the time the base crawl receives the response.
        CrawledDataWrappedResponse<CommitsResponse> response
            = responseFetcher.fetchEntity(CommitsResponse.class, message.url());
        handleResponse(response);
        return response;
    }

    private void handleResponse(CrawledDataWrappedResponse<CommitsResponse> response) throws CrawlerWorkException {
        CommitsResponse commitsResponse = response.getEntity();
        logger.debug("Found {} commits in project - {}, repo - {}",
            commitsResponse.getValues().size(),
            message.getProjectKey(),
            message.getRepoSlug());

        // Collecting into a Set drops duplicate ids within the page, so each sha is passed on
        // once. The order of the resulting sends is not the page order.
        Set<String> filteredCommits = commitsResponse.getValues().stream()
            .filter(this::isValidCommit)
            .map(Commit::getId).collect(Collectors.toSet());

        sendCommitDepthJobMessages(message, filteredCommits);
    }

}
