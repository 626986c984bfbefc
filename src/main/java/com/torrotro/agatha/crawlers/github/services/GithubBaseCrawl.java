/*
 * Shared base for GitHub crawl jobs. Subclasses implement processGithubMessage, and processMessage
 * wraps it so that rate-limit failures are turned into delay exceptions instead of plain failures.
 * The class also narrows the fetcher to the GitHub type and fans out per-commit jobs, using
 * CommitsCache to skip commits this process has already queued.
 */
package com.torrotro.agatha.crawlers.github.services;

import com.torrotro.agatha.crawlers.exceptions.CrawlerDelayWorkException;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.github.GithubCrawler;
import com.torrotro.agatha.crawlers.github.components.GithubConstants;
import com.torrotro.agatha.crawlers.github.components.GithubResponseFetcher;
import com.torrotro.agatha.crawlers.github.messages.GithubCommitJobMessage;
import com.torrotro.agatha.crawlers.github.messages.GithubJobMessage;
import com.torrotro.agatha.crawlers.github.messages.GithubRepoJobMessage;
import com.torrotro.agatha.crawlers.github.models.Commit;
import com.torrotro.agatha.crawlers.shared.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.shared.components.ResponseFetcher;
import com.torrotro.agatha.crawlers.shared.services.BaseCrawlService;
import com.torrotro.impact.api.BaseCrawlerMessage;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GithubBaseCrawl<T extends GithubJobMessage, R> extends BaseCrawlService<GithubCrawler, T, R> {
    private static final Logger logger = LoggerFactory.getLogger(GithubBaseCrawl.class);

    public GithubBaseCrawl(GithubCrawler crawler, T message, BaseCrawlerMessage dataMessage,
                           ResponseFetcher<GithubCrawler> responseFetcher) {
        super(crawler, message, dataMessage, responseFetcher);
    }

    @Override
    protected CrawledDataWrappedResponse<R> processMessage() throws CrawlerWorkException {
        try {
            return processGithubMessage();
        } catch (CrawlerWorkException e) {
            // Rate-limit errors are rethrown wrapped in CrawlerDelayWorkException; any other
            // CrawlerWorkException passes through unchanged.
            if (GithubConstants.isRateLimitException(e)) {
                throw new CrawlerDelayWorkException(e);
            } else {
                throw e;
            }
        }
    }

    protected abstract CrawledDataWrappedResponse<R> processGithubMessage() throws CrawlerWorkException;

    /**
     * The cast assumes the subclass passed a GithubResponseFetcher to the constructor, as all
     * three subclasses here do; any other fetcher type would throw ClassCastException at this
     * point.
     */
    protected GithubResponseFetcher getResponseFetcher() {
        return (GithubResponseFetcher) responseFetcher;
    }

    /**
     * A commit is valid only if the author timestamp of its inner commit is strictly after
     * validDate, a field inherited from BaseCrawlService; an equal timestamp is rejected.
     */
    protected boolean isValidCommit(Commit c) {
        return c.getCommit().getAuthor().getTimeStamp().after(validDate);
    }

    /**
     * Each id becomes one GithubCommitJobMessage derived from repoMessage with its id set. The log
     * line counts all ids, including those skipped below.
     */
    protected void sendCommitDepthJobMessages(GithubRepoJobMessage repoMessage, Set<String> ids) throws CrawlerWorkException {
        logger.debug("Send Commit {} messages in org - {}, repo - {}", ids.size(), repoMessage.getOrgName(), repoMessage.getRepoName());
        GithubCommitJobMessage msg;
        for (String id : ids) {
            // Ids already queued for this org and repo are skipped. Because the ids arrive as a
            // Set, duplicates within one call were removed beforehand.
            if (CommitsCache.isCommitAlreadyRequested(repoMessage.getOrgName(), repoMessage.getRepoName(), id)) continue;
            try {
                msg = crawler.generateNewMessage(GithubCommitJobMessage.class, repoMessage).setId(id);
            } catch (IllegalAccessException | InstantiationException e) {
                throw new CrawlerWorkException(e);
            }
            // The id is recorded only after the send returns, so a send that throws leaves the id
            // unrecorded and eligible on a later call.
            crawler.sendCrawlerTaskMessage(createDataMessage(GithubCommitJobMessage.class.getSimpleName(), msg));
            CommitsCache.addRequestedCommit(repoMessage.getOrgName(), repoMessage.getRepoName(), id);
        }
    }
}
