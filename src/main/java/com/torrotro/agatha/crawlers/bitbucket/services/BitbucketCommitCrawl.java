/*
 * Crawls one commit. isValid first asks the crawler whether this commit should be crawled. The
 * commit is then fetched, dropped if older than the oldest valid date, converted and saved. When
 * the repository's save returns true, each parent commit is queued as its own commit job. The
 * crawl therefore walks history backwards until a save returns false, a commit is too old, or the
 * parents were already requested.
 */
package com.torrotro.agatha.crawlers.bitbucket.services;

import com.torrotro.agatha.crawlers.bitbucket.BitbucketCrawler;
import com.torrotro.agatha.crawlers.bitbucket.BitbucketUtil;
import com.torrotro.agatha.crawlers.bitbucket.messages.BitbucketCommitJobMessage;
import com.torrotro.agatha.crawlers.bitbucket.models.Commit;
import com.torrotro.agatha.crawlers.bitbucket.models.LinkedEntity;
import com.torrotro.agatha.crawlers.bitbucket.models.Sha;
import com.torrotro.agatha.crawlers.bitbucket.repository.CommitRepository;
import com.torrotro.agatha.crawlers.bitbucket.transform.converters.CommitConverter;
import com.torrotro.agatha.crawlers.bitbucket.transform.models.CommitUM;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.shared.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.shared.repository.KeyValueRepository;
import com.torrotro.agatha.crawlers.shared.transform.UMConverter;
import com.torrotro.agatha.crawlers.shared.transform.UMWrappedEntity;
import com.torrotro.impact.api.BaseCrawlerMessage;
import com.torrotro.impact.api.DataSourceTypeEnum;

import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bitbucket Commit Job.
 */
public class BitbucketCommitCrawl extends BitbucketBaseCrawl<BitbucketCommitJobMessage, Commit> {

    private static final Logger logger = LoggerFactory.getLogger(BitbucketCommitCrawl.class);
    private final UMConverter<CommitUM, Commit> converter;
    private final KeyValueRepository<CommitUM> repository;

    public BitbucketCommitCrawl(BitbucketCrawler crawler, BitbucketCommitJobMessage message, BaseCrawlerMessage dataMessage) {
        super(crawler, message, dataMessage);
        // The converter is fixed to this message's team and repo, so it only suits commits from
        // that repo.
        converter = new CommitConverter("BitbucketCloudPlugin", "v1", "COMMIT", "v1").setTeam(message.getTeamName()).setRepo(message.getRepoName());
        repository = new CommitRepository(crawler, dataMessage);
    }

    @Override
    protected boolean isValid() {
        // The decision is keyed by the commit hash and by a data id built from team, repo and
        // hash, under the COMMIT source type.
        return crawler.decideToContinueBeforeCrawling(dataMessage, message.getCommitHash(),
            BitbucketUtil.generateDataId(message.getTeamName(), message.getRepoName(), message.getCommitHash()),
            DataSourceTypeEnum.COMMIT);
    }

    @Override
    protected CrawledDataWrappedResponse<Commit> processBitbucketMessage() throws CrawlerWorkException {
        logger.debug("Process BitbucketCommitJobMessage for endpoint {}, commit - {}, - team {}, repo - {} ",
                     message.getBaseUrl(), message.getCommitHash(), message.getTeamName(), message.getRepoName());

        final CrawledDataWrappedResponse<Commit> response = responseFetcher.fetchEntity(Commit.class, message.crawlUrl());
        handleResponse(response.getEntity());
        return response;
    }

    private void handleResponse(Commit commit) throws CrawlerWorkException {
        // A too-old commit is neither saved nor expanded, which ends that line of the history
        // walk.
        if (!isValidCommit(commit)) {
            return;
        }

        logger.debug("Saving commit {} in team - {}, repo - {}", commit.getHash(), message.getTeamName(), message.getRepoName());
        UMWrappedEntity<CommitUM> umWrappedEntity = converter.convert(commit);
        // The save result decides expansion; false means no parents are queued from this commit.
        boolean crawlParents = repository.save(umWrappedEntity);

        if (crawlParents) {
            logger.debug("Pushing {} parent commit depth jobs from commit {}", commit.getParents().size(), commit.getHash());
            // Parents become a hash-to-URL map, so a merge commit with two parents yields two
            // entries, each passed through the CommitsCache dedupe. A repeated parent hash would
            // make toMap throw IllegalStateException.
            sendCommitDepthJobMessages(message, commit.getParents()
                .stream()
                .collect(Collectors.toMap(Sha::getHash, LinkedEntity::fetchUrl)));
        }
    }
}
