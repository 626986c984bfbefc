/*
 * Shared base for the Bitbucket crawl jobs. Subclasses fetch and handle one API response in
 * processBitbucketMessage. processMessage wraps that call to record the next-page link for
 * paginated jobs and to turn rate-limit failures into CrawlerDelayWorkException. The base also
 * fans commits out as new task messages: either one job per commit hash, deduplicated per team and
 * repo through CommitsCache, or one job over a whole commit listing. isValidCommit applies the
 * crawler's oldest valid date.
 */
package com.torrotro.agatha.crawlers.bitbucket.services;

import com.torrotro.agatha.crawlers.bitbucket.BitbucketCrawler;
import com.torrotro.agatha.crawlers.bitbucket.components.BitbucketConstants;
import com.torrotro.agatha.crawlers.bitbucket.messages.BitbucketCommitJobMessage;
import com.torrotro.agatha.crawlers.bitbucket.messages.BitbucketCommitsJobMessage;
import com.torrotro.agatha.crawlers.bitbucket.messages.BitbucketJobMessage;
import com.torrotro.agatha.crawlers.bitbucket.messages.BitbucketRepoJobMessage;
import com.torrotro.agatha.crawlers.bitbucket.models.Commit;
import com.torrotro.agatha.crawlers.bitbucket.models.dtos.CollectionResponse;
import com.torrotro.agatha.crawlers.exceptions.CrawlerDelayWorkException;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.shared.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.shared.services.BaseCrawlService;
import com.torrotro.agatha.crawlers.shared.services.Paginated;
import com.torrotro.impact.api.BaseCrawlerMessage;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BitbucketBaseCrawl<T extends BitbucketJobMessage, R> extends BaseCrawlService<BitbucketCrawler, T, R> {

    private static final Logger logger = LoggerFactory.getLogger(BitbucketBaseCrawl.class);
    /**
     * Next-page URL taken from the processed response; it stays null unless a Paginated job
     * received a collection page with a next link.
     */
    protected String nextURL = null;

    public BitbucketBaseCrawl(BitbucketCrawler crawler, T message, BaseCrawlerMessage dataMessage) {
        super(crawler, message, dataMessage);
    }

    @Override
    protected CrawledDataWrappedResponse<R> processMessage() throws CrawlerWorkException {
        try {
            CrawledDataWrappedResponse<R> response = processBitbucketMessage();
            // Only Paginated jobs whose entity is a collection page record the link; a page
            // without next leaves nextURL unchanged.
            if (this instanceof Paginated && response.getEntity() instanceof CollectionResponse) {
                CollectionResponse collectionResponse = (CollectionResponse) response.getEntity();
                if (collectionResponse.hasNext()) {
                    nextURL = collectionResponse.getNext();
                }
            }
            return response;
        } catch (CrawlerWorkException e) {
            // Rate-limit failures are rethrown as CrawlerDelayWorkException wrapping the original;
            // any other CrawlerWorkException propagates unchanged.
            if (BitbucketConstants.isRateLimitException(e)) {
                throw new CrawlerDelayWorkException(e);
            }
            throw e;
        }

    }

    protected abstract CrawledDataWrappedResponse<R> processBitbucketMessage() throws CrawlerWorkException;

    /**
     * Incremental runs queue only the single commit given as a hash-to-URL entry; full runs ignore
     * that entry and queue one job over allCommitsUrl. For example, a branch yields either a job
     * for its head commit or a job for its whole commit listing.
     */
    void crawlCommitMessage(BitbucketRepoJobMessage bitbucketRepoJobMessage, String allCommitsUrl, Map.Entry<String, String> commit)
        throws CrawlerWorkException {
        if (bitbucketRepoJobMessage.getMetadata().isIncremental()) {
            sendSingleCommitMessage(bitbucketRepoJobMessage, commit);
        } else {
            sendCommitsJobMessage(bitbucketRepoJobMessage, allCommitsUrl);
        }
    }

    private void sendCommitsJobMessage(BitbucketRepoJobMessage bitbucketRepoJobMessage, String allCommitsUrl) throws
        CrawlerWorkException {
        try {
            // The new job is built from the repo message and points at the commit listing;
            // IllegalAccessException and InstantiationException from generateNewMessage are
            // wrapped as CrawlerWorkException.
            final BitbucketJobMessage dm = crawler.generateNewMessage(BitbucketCommitsJobMessage.class, bitbucketRepoJobMessage)
                .setEntityUrl(allCommitsUrl);
            crawler.sendCrawlerTaskMessage(createDataMessage(BitbucketCommitsJobMessage.class.getSimpleName(), dm));
        } catch (IllegalAccessException | InstantiationException e) {
            throw new CrawlerWorkException(e);
        }
    }

    protected void sendSingleCommitMessage(BitbucketRepoJobMessage bitbucketRepoJobMessage, Map.Entry<String, String> commit)
        throws CrawlerWorkException {
        // Deduplicates per team, repo and hash: a commit already requested in CommitsCache is
        // skipped without sending anything.
        if (CommitsCache.isCommitAlreadyRequested(bitbucketRepoJobMessage.getTeamName(), bitbucketRepoJobMessage.getRepoName(),
            commit.getKey())) {
            return;
        }
        // The commit is marked before the message is built, so a repeat call for the same hash
        // returns early even if building or sending below throws.
        CommitsCache
            .addRequestedCommit(bitbucketRepoJobMessage.getTeamName(), bitbucketRepoJobMessage.getRepoName(), commit.getKey());
        try {
            // The entry key is the commit hash; the value is the URL the commit job will fetch.
            final BitbucketJobMessage dm = crawler.generateNewMessage(BitbucketCommitJobMessage.class, bitbucketRepoJobMessage)
                .setCommitHash(commit.getKey()).setUrl(commit.getValue());
            crawler.sendCrawlerTaskMessage(createDataMessage(BitbucketCommitJobMessage.class.getSimpleName(), dm));
        } catch (IllegalAccessException | InstantiationException e) {
            throw new CrawlerWorkException(e);
        }
    }

    protected void sendCommitDepthJobMessages(BitbucketRepoJobMessage repoMessage, Map<String, String> commits) throws
        CrawlerWorkException {
        logger.debug("Send Commit {} messages in team - {}, repo - {}", commits.size(), repoMessage.getTeamName(),
            repoMessage.getRepoName());
        // Each entry goes through the same dedupe. For example, a map of three commits where one
        // was already requested sends two jobs.
        for (Map.Entry<String, String> commit : commits.entrySet()) {
            sendSingleCommitMessage(repoMessage, commit);
        }
    }


    /**
     * Compares the commit date with the crawler's oldest valid date using Commit.isDateAfter.
     */
    protected boolean isValidCommit(Commit c) {
        return c.isDateAfter(crawler.getOldestValidDate());
    }
}
