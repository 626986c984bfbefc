/*
 * Crawls one page of a repository's branches and hands each branch's head commit to the shared
 * commit fan-out. In incremental runs that means a single commit job; otherwise it means a job
 * over the branch's commits link. Because this class is Paginated, the base processMessage stores
 * the page's next link in nextURL, and newMessage builds a follow-up branch job that points at it.
 */
package com.torrotro.agatha.crawlers.bitbucket.services;

import com.google.common.collect.Maps;
import com.torrotro.agatha.crawlers.bitbucket.BitbucketCrawler;
import com.torrotro.agatha.crawlers.bitbucket.messages.BitbucketBranchJobMessage;
import com.torrotro.agatha.crawlers.bitbucket.messages.BitbucketJobMessage;
import com.torrotro.agatha.crawlers.bitbucket.models.Branch;
import com.torrotro.agatha.crawlers.bitbucket.models.dtos.BranchResponse;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.shared.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.shared.services.Paginated;
import com.torrotro.impact.api.BaseCrawlerMessage;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bitbucket Branches Job.
 */
public class BitbucketBranchCrawl extends BitbucketBaseCrawl<BitbucketBranchJobMessage, BranchResponse> implements Paginated {

    private static final Logger logger = LoggerFactory.getLogger(BitbucketBranchCrawl.class);

    public BitbucketBranchCrawl(BitbucketCrawler crawler, BitbucketBranchJobMessage message,
        BaseCrawlerMessage crawlerDataMessage) {
        super(crawler, message, crawlerDataMessage);
    }

    @Override
    protected BaseCrawlerMessage newMessage() throws CrawlerWorkException {
        try {
            // The follow-up job is built from the current message with its URL set to nextURL; if
            // the page had no next link, nextURL is still null here.
            final BitbucketJobMessage dm = crawler.generateNewMessage(BitbucketBranchJobMessage.class, message).setUrl(nextURL);
            return createDataMessage(BitbucketBranchJobMessage.class.getSimpleName(), dm);
        } catch (IllegalAccessException | InstantiationException e) {
            throw new CrawlerWorkException(e);
        }
    }

    @Override
    protected CrawledDataWrappedResponse<BranchResponse> processBitbucketMessage() throws CrawlerWorkException {
        logger.debug("Process BitbucketBranchJobMessage for Team - {}, Rep - {}", message.getTeamName(), message.getRepoName());
        // Fetches the page at the message's crawl URL as a BranchResponse; branches are fanned out
        // before the wrapped response is returned.
        final CrawledDataWrappedResponse<BranchResponse> crawledDataWrappedResponse = responseFetcher
            .fetch(BranchResponse.class, message.crawlUrl());

        handleResponse(crawledDataWrappedResponse.getEntity());
        return crawledDataWrappedResponse;
    }

    private void handleResponse(BranchResponse response) throws CrawlerWorkException {
        logger.debug("Found {} branches in repo {}", response.getValues().size(), message.getRepoName());

        List<Branch> results = response.getValues();
        for (Branch branch : results) {
            // Each branch passes its commits link plus the entry (target hash, target fetch URL).
            // For example, two branches with the same head commit give one single-commit job in
            // incremental runs, because the second hits the CommitsCache check.
            crawlCommitMessage(message, branch.linkFor("commits"),
                Maps.immutableEntry(branch.getTarget().getHash(), branch.getTarget().fetchUrl()));
        }
    }
}
