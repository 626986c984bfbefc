/*
 * Crawls a single commit. It fetches the commit from message.url() and drops it if it is not after
 * the valid date. Otherwise it converts the commit to a CommitUM and saves it, and if the save
 * returns true it queues jobs for the commit's parents. This lets the crawl walk history backwards
 * one commit per job until saves return false or commits fall at or before the cutoff, while
 * CommitsCache keeps a cached parent from being queued twice.
 */
package com.torrotro.agatha.crawlers.github.services;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.github.GithubCrawler;
import com.torrotro.agatha.crawlers.github.components.GithubResponseFetcher;
import com.torrotro.agatha.crawlers.github.messages.GithubCommitJobMessage;
import com.torrotro.agatha.crawlers.github.models.Commit;
import com.torrotro.agatha.crawlers.github.models.Sha;
import com.torrotro.agatha.crawlers.github.repository.CommitRepository;
import com.torrotro.agatha.crawlers.github.transform.converters.CommitConverter;
import com.torrotro.agatha.crawlers.github.transform.models.CommitUM;
import com.torrotro.agatha.crawlers.shared.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.shared.repository.KeyValueRepository;
import com.torrotro.agatha.crawlers.shared.transform.UMConverter;
import com.torrotro.agatha.crawlers.shared.transform.UMWrappedEntity;
import com.torrotro.impact.api.BaseCrawlerMessage;

import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GithubCommitCrawl extends GithubBaseCrawl<GithubCommitJobMessage, Commit> {
    private static final Logger logger = LoggerFactory.getLogger(GithubCommitCrawl.class);

    private final UMConverter<CommitUM, Commit> converter;
    private final KeyValueRepository<CommitUM> repository;

    public GithubCommitCrawl(GithubCrawler crawler, GithubCommitJobMessage message, BaseCrawlerMessage dataMessage) {
        super(crawler, message, dataMessage, new GithubResponseFetcher(crawler));
        // The converter carries fixed plugin and type labels and is bound to the message's org and
        // repo, so each instance serves only this job's repository.
        this.converter = new CommitConverter("GithubPlugin", "v1", "COMMIT", "v1")
                .setOrganization(message.getOrgName())
                .setRepo(message.getRepoName());
        this.repository = new CommitRepository(crawler, dataMessage);
    }

    @Override
    protected CrawledDataWrappedResponse<Commit> processGithubMessage() throws CrawlerWorkException {
        logger.debug("Process GithubCommitJobMessage for endpoint {} - commit - {}, org {}, repo - {}",
                message.getBaseUrl(),
                message.getId(),
                message.getOrgName(),
                message.getRepoName());

        CrawledDataWrappedResponse<Commit> crawledDataWrappedResponse =
                getResponseFetcher()
                        .fetchEntity(Commit.class, message.url());
        handleResponse(crawledDataWrappedResponse.getEntity());
        return crawledDataWrappedResponse;
    }

    private void handleResponse(Commit c) throws CrawlerWorkException {
        // Commits at or before validDate are neither saved nor expanded, which stops the walk into
        // older history.
        if (!isValidCommit(c)) return;

        logger.debug("Saving commit - {} in project - {}, repo - {}",
                c.getSha(), message.getOrgName(), message.getRepoName());

        UMWrappedEntity<CommitUM> umWrappedEntity = converter.convert(c);
        // The save result decides whether parents are followed; when it returns false is
        // determined inside BaseRepository.
        boolean crawlParents = repository.save(umWrappedEntity);
        if (crawlParents) {
            logger.debug("Pushing {} parent commit depth jobs from commit {}", c.getParents().size(), c.getSha());
            // A commit with two parents queues up to two jobs, and one with no parents queues
            // none. Parents already in CommitsCache are skipped.
            sendCommitDepthJobMessages(message, c.getParents().stream().map(Sha::getSha).collect(Collectors.toSet()));
        }
    }
}
