/*
 * Crawls one page of a commit listing and queues a single-commit job for every listed commit newer
 * than the crawler's oldest valid date. Nothing is saved here; each queued commit job later saves
 * its own commit and may expand its parents.
 */
package com.torrotro.agatha.crawlers.bitbucket.services;

import com.torrotro.agatha.crawlers.bitbucket.BitbucketCrawler;
import com.torrotro.agatha.crawlers.bitbucket.messages.BitbucketCommitsJobMessage;
import com.torrotro.agatha.crawlers.bitbucket.models.Commit;
import com.torrotro.agatha.crawlers.bitbucket.models.LinkedEntity;
import com.torrotro.agatha.crawlers.bitbucket.models.dtos.CommitResponse;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.shared.components.CrawledDataWrappedResponse;
import com.torrotro.impact.api.BaseCrawlerMessage;

import java.net.URL;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitbucketCommitsCrawl extends BitbucketBaseCrawl<BitbucketCommitsJobMessage, CommitResponse> {

    private static final Logger logger = LoggerFactory.getLogger(BitbucketCommitsCrawl.class);

    public BitbucketCommitsCrawl(BitbucketCrawler crawler, BitbucketCommitsJobMessage message,
        BaseCrawlerMessage crawlerDataMessage) {
        super(crawler, message, crawlerDataMessage);
    }

    @Override
    protected CrawledDataWrappedResponse<CommitResponse> processBitbucketMessage() throws CrawlerWorkException {
        final URL crawlUrl = message.crawlUrl();
        logger.debug("Process BitbucketCommitsJobMessage for Team - {}, Rep - {} , URL - {}", message.getTeamName(), message.getRepoName(),
            crawlUrl);

        final CrawledDataWrappedResponse<CommitResponse> crawledDataWrappedResponse = responseFetcher.fetch(CommitResponse.class, crawlUrl);
        handleResponse(crawledDataWrappedResponse.getEntity());
        return crawledDataWrappedResponse;
    }

    private void handleResponse(CommitResponse response) throws CrawlerWorkException {
        // Uses the same date rule as isValidCommit and keys commits by hash. For example, a page
        // of 30 commits where 10 predate the cutoff sends 20 jobs, fewer if CommitsCache already
        // holds some of those hashes.
        Map<String, String> filteredCommits = response.getValues()
            .stream()
            .filter(c -> c.isDateAfter(crawler.getOldestValidDate()))
            .collect(Collectors.toMap(Commit::getHash, LinkedEntity::fetchUrl));
        // These go out as single-commit jobs whether or not the run is incremental, because the
        // depth path always sends one job per commit.
        sendCommitDepthJobMessages(this.message, filteredCommits);
    }
}
