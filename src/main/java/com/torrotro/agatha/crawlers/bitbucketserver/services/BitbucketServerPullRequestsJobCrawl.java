/*
 * Pages through a repository's pull request list and turns each listed PR into its own single-PR
 * job message, so the detail crawl runs separately for each pull request. newMessage advances to
 * the next page with the same limit, and processMessage fetches the page, dispatches it and
 * returns it.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.services;

import com.torrotro.agatha.crawlers.bitbucketserver.BitbucketServerCrawler;
import com.torrotro.agatha.crawlers.bitbucketserver.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.bitbucketserver.messages.BitbucketServerJobMessage;
import com.torrotro.agatha.crawlers.bitbucketserver.messages.BitbucketServerPullRequestJobMessage;
import com.torrotro.agatha.crawlers.bitbucketserver.messages.BitbucketServerPullRequestsJobMessage;
import com.torrotro.agatha.crawlers.bitbucketserver.models.PullRequest;
import com.torrotro.agatha.crawlers.bitbucketserver.models.dtos.PRsResponse;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.impact.api.BaseCrawlerMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitbucketServerPullRequestsJobCrawl extends
    BasePaginatedCrawl<BitbucketServerPullRequestsJobMessage, PRsResponse> {

    private static final Logger logger = LoggerFactory.getLogger(BitbucketServerPullRequestsJobCrawl.class);

    public BitbucketServerPullRequestsJobCrawl(BitbucketServerCrawler crawler, BitbucketServerPullRequestsJobMessage message,
                                        BaseCrawlerMessage dataMessage) {
        super(crawler, message,dataMessage);
    }

    @Override
    protected BaseCrawlerMessage newMessage() throws CrawlerWorkException {
        try {
            BitbucketServerJobMessage dm
                = crawler.generateNewMessage(BitbucketServerPullRequestsJobMessage.class, message)
                .setLimit(message.getLimit())
                .setOffset(message.nextOffSet());
            return createDataMessage(message, BitbucketServerPullRequestsJobMessage.class.getSimpleName(), dm);
        } catch (IllegalAccessException | InstantiationException e) {
            throw new CrawlerWorkException(e);
        }
    }

    @Override
    protected CrawledDataWrappedResponse<PRsResponse> processMessage() throws CrawlerWorkException {
        logger.debug(
            "Process BitbucketServerPRsJobMessage for endpoint {} - project {}, repo - {} ",
            message.getBaseUrl(),
            message.getProjectKey(),
            message.getRepoSlug());
        CrawledDataWrappedResponse<PRsResponse> response
            = responseFetcher.fetchEntity(PRsResponse.class, message.url());
        handleResponse(response);
        return response;
    }

    /**
     * Every PR on the page is dispatched without filtering. Whether each one is actually crawled
     * is decided later by the single-PR crawl's valid check.
     */
    private void handleResponse(CrawledDataWrappedResponse<PRsResponse> response) throws CrawlerWorkException {
        PRsResponse prsResponse = response.getEntity();
        logger.debug("Found {} PRs in project - {}, repo - {}",
            prsResponse.getValues().size(),
            message.getProjectKey(),
            message.getRepoSlug());
        for (PullRequest pr : prsResponse.getValues()) {
            sendPRJobMessage(pr);
        }
    }

    /**
     * The PR's id and updatedDate become the child message's id and version. The single-PR crawl
     * passes that version to decideToContinueBeforeCrawling, so a PR whose updatedDate changes
     * arrives with a different version.
     */
    private void sendPRJobMessage(PullRequest pullRequest) throws CrawlerWorkException {
        try {
            BitbucketServerPullRequestJobMessage dm
                = crawler.generateNewMessage(BitbucketServerPullRequestJobMessage.class, message)
                    .setId(pullRequest.getId())
                    .setVersion(pullRequest.getUpdatedDate());
            crawler.sendCrawlerTaskMessage(
                createDataMessage(message, BitbucketServerPullRequestJobMessage.class.getSimpleName(), dm));
        } catch (IllegalAccessException | InstantiationException e) {
            throw new CrawlerWorkException(e);
        }
    }

}
