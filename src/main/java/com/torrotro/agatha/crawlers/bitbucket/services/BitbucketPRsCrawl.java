/*
 * Fetches one page of a repository's pull requests and queues a single-PR job for every PR on it,
 * with no filtering. Each queued BitbucketPRJobMessage carries the PR id, the PR's updated-on date
 * as its version and its "self" link as the URL. The single-PR crawl later hands that version to
 * the crawler's decideToContinueBeforeCrawling. As a Paginated crawl, the class also supplies
 * newMessage, which copies this listing job onto nextURL.
 */
package com.torrotro.agatha.crawlers.bitbucket.services;

import com.torrotro.agatha.crawlers.bitbucket.BitbucketCrawler;
import com.torrotro.agatha.crawlers.bitbucket.BitbucketUtil;
import com.torrotro.agatha.crawlers.bitbucket.messages.BitbucketJobMessage;
import com.torrotro.agatha.crawlers.bitbucket.messages.BitbucketPRJobMessage;
import com.torrotro.agatha.crawlers.bitbucket.messages.BitbucketPRsJobMessage;
import com.torrotro.agatha.crawlers.bitbucket.models.PullRequest;
import com.torrotro.agatha.crawlers.bitbucket.models.dtos.PRsResponse;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.shared.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.shared.services.Paginated;
import com.torrotro.impact.api.BaseCrawlerMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitbucketPRsCrawl extends BitbucketBaseCrawl<BitbucketPRsJobMessage, PRsResponse> implements Paginated {

    private static final Logger logger = LoggerFactory.getLogger(BitbucketPRsCrawl.class);

    public BitbucketPRsCrawl(BitbucketCrawler crawler, BitbucketPRsJobMessage message, BaseCrawlerMessage dataMessage) {
        super(crawler, message, dataMessage);
    }

    /**
     * Derives another listing job of the same class from the current one, retargeted at nextURL.
     * Reflection failures become CrawlerWorkException.
     */
    protected BaseCrawlerMessage newMessage() throws CrawlerWorkException {
        try {
            BitbucketJobMessage dm = this.crawler.generateNewMessage(BitbucketPRsJobMessage.class, this.message)
                    .setUrl(nextURL);
            return createDataMessage(BitbucketPRsJobMessage.class.getSimpleName(), dm);
        } catch (IllegalAccessException | InstantiationException e) {
            throw new CrawlerWorkException(e);
        }
    }

    @Override
    protected CrawledDataWrappedResponse<PRsResponse> processBitbucketMessage() throws CrawlerWorkException {
        logger.debug("Process BitbucketRepoPRJobMessage for team {} , repo {}", this.message.getTeamName(), this.message.getRepoName());
        CrawledDataWrappedResponse<PRsResponse> response = this.responseFetcher.fetchEntity(PRsResponse.class, this.message.crawlUrl());
        // PR jobs are queued before the wrapped response is returned to the caller.
        handleResponse(response);
        return response;
    }

    private void handleResponse(CrawledDataWrappedResponse<PRsResponse> response) throws CrawlerWorkException {

        PRsResponse prsResponse = response.getEntity();

        logger.debug("Found {} PRs for team - {}, repo - {}", prsResponse.getValues().size(),this.message.getTeamName(),this.message.getRepoName());

        // Each PR on the page is sent in order. A failing send throws and leaves the rest of the
        // page unqueued.
        for (PullRequest pr : prsResponse.getValues()) {
            sendPRJobMessage(pr);
        }
    }

    private void sendPRJobMessage(PullRequest pullRequest) throws CrawlerWorkException {
        try {
            // The version is BitbucketUtil.asDate applied to the PR's updated-on value, so a later
            // update to the PR produces a different version for the same id.
            BitbucketJobMessage dm = this.crawler.generateNewMessage(BitbucketPRJobMessage.class, this.message)
                    .setId(pullRequest.getId())
                    .setVersion(BitbucketUtil.asDate(pullRequest.getUpdatedOn()))
                    .setUrl(pullRequest.linkFor("self"));

            this.crawler.sendCrawlerTaskMessage(createDataMessage(BitbucketPRJobMessage.class.getSimpleName(), dm));
        } catch (IllegalAccessException | InstantiationException e) {
            throw new CrawlerWorkException(e);
        }
    }
}
