/*
 * Crawls one page of a repository's branches and turns each branch's latest commit into a commit
 * job. processMessage fetches the page from the message's URL and sends the commit jobs.
 * BasePaginatedCrawl then uses newMessage to queue the next page with the same limit and the
 * offset from nextOffSet.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.services;

import com.torrotro.agatha.crawlers.bitbucketserver.BitbucketServerCrawler;
import com.torrotro.agatha.crawlers.bitbucketserver.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.bitbucketserver.messages.BitbucketServerBranchJobMessage;
import com.torrotro.agatha.crawlers.bitbucketserver.messages.BitbucketServerJobMessage;
import com.torrotro.agatha.crawlers.bitbucketserver.models.Branch;
import com.torrotro.agatha.crawlers.bitbucketserver.models.dtos.BranchResponse;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.impact.api.BaseCrawlerMessage;

import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitbucketServerBranchCrawl extends BasePaginatedCrawl<BitbucketServerBranchJobMessage, BranchResponse> {

    private final static Logger logger = LoggerFactory.getLogger(BitbucketServerBranchCrawl.class);

    public BitbucketServerBranchCrawl(BitbucketServerCrawler crawler, BitbucketServerBranchJobMessage message, BaseCrawlerMessage dataMessage) {
        super(crawler, message, dataMessage);
    }

    @Override
    protected BaseCrawlerMessage newMessage() throws CrawlerWorkException {
        try {
            // The next-page message is generated from the current one, keeping its limit and
            // taking its offset from nextOffSet.
            BitbucketServerJobMessage dm = crawler.generateNewMessage(BitbucketServerBranchJobMessage.class, message).setLimit(message.getLimit()).setOffset(message.nextOffSet());
            return createDataMessage(message, BitbucketServerBranchJobMessage.class.getSimpleName(), dm);
        } catch (IllegalAccessException | InstantiationException e) {
            throw new CrawlerWorkException(e);
        }
    }

    @Override
    protected CrawledDataWrappedResponse<BranchResponse> processMessage() throws CrawlerWorkException {
        logger.debug("Process BitbucketServerBranchJobMessage for endpoint {} - project {}, repo - {} ", message.getBaseUrl(), message.getProjectKey(), message.getRepoSlug());

        // The whole wrapped response is returned so that execute can check hasNext.
        CrawledDataWrappedResponse<BranchResponse> response = responseFetcher.fetchEntity(BranchResponse.class, message.url());
        handleResponse(response);
        return response;
    }

    private void handleResponse(CrawledDataWrappedResponse<BranchResponse> response) throws CrawlerWorkException {
        BranchResponse r = response.getEntity();
        logger.debug("Found {} branches in project - {}, repo - {}", r.getValues().size(), message.getProjectKey(), message.getRepoSlug());
        // Collecting into a set merges branches that share a tip: two branches both at commit abc
        // yield one job for abc, and CommitsCache then skips ids that were requested earlier.
        sendCommitDepthJobMessages(message, r.getValues().stream().map(Branch::getLatestCommit).collect(Collectors.toSet()));
    }
}
