/*
 * Crawls a single pull request and stores it in universal-model form. processBitbucketMessage
 * fetches the PR and passes it to handleResponse. handleResponse first runs every aggregator from
 * aggregators() to enrich the entity, then converts it with a PRConverter fixed to this job's team
 * and repo, then saves it through PullRequestRepository. Only when save returns true does it
 * collect the commit hashes (plus any merge commit) and send commit-depth jobs for them. isValid
 * asks the crawler whether this PR version is worth crawling, keyed by team, repo and PR id.
 */
package com.torrotro.agatha.crawlers.bitbucket.services;

import com.torrotro.agatha.crawlers.bitbucket.BitbucketCrawler;
import com.torrotro.agatha.crawlers.bitbucket.BitbucketUtil;
import com.torrotro.agatha.crawlers.bitbucket.components.prAggregators.PRCommitsAggregator;
import com.torrotro.agatha.crawlers.bitbucket.components.prAggregators.PRDataAggregator;
import com.torrotro.agatha.crawlers.bitbucket.messages.BitbucketPRJobMessage;
import com.torrotro.agatha.crawlers.bitbucket.models.PullRequest;
import com.torrotro.agatha.crawlers.bitbucket.repository.PullRequestRepository;
import com.torrotro.agatha.crawlers.bitbucket.transform.converters.PRConverter;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.models.pr.PullRequestUM;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.shared.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.shared.repository.KeyValueRepository;
import com.torrotro.agatha.crawlers.shared.transform.UMConverter;
import com.torrotro.agatha.crawlers.shared.transform.UMWrappedEntity;
import com.torrotro.impact.api.BaseCrawlerMessage;
import com.torrotro.impact.api.DataSourceTypeEnum;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitbucketPRCrawl extends BitbucketBaseCrawl<BitbucketPRJobMessage, PullRequest> {

    private static final Logger logger = LoggerFactory.getLogger(BitbucketPRCrawl.class);

    private final UMConverter<PullRequestUM, PullRequest> converter;

    private final KeyValueRepository<PullRequestUM> repository;

    public BitbucketPRCrawl(BitbucketCrawler crawler, BitbucketPRJobMessage message, BaseCrawlerMessage dataMessage) {
        super(crawler, message, dataMessage);
        // Every PR converted by this instance is stamped with these fixed type, version and plugin
        // labels and with the team and repo of the message it was built for.
        this.converter = new PRConverter("PULL_REQUEST", "v1", "BitbucketCloudPlugin", "v1")
                .setTeam(message.getTeamName())
                .setRepo(message.getRepoName());
        // Bound to the same crawler and data message as this crawl, so saves are attributed to
        // this job.
        this.repository = new PullRequestRepository(crawler, dataMessage);
    }

    /**
     * The data id combines team, repo and PR id, and the version is the message's version rendered
     * as a string. The listing crawl sets that version from the PR's updated-on date. The
     * crawler's decision for that id, version and the PULL_REQUEST type is returned unchanged.
     */
    protected boolean isValid() {
        return this.crawler.decideToContinueBeforeCrawling(this.dataMessage,
                String.valueOf(this.message.getVersion()),
                BitbucketUtil.generateDataId(this.message.getTeamName(), this.message.getRepoName(), String.valueOf(this.message.getId())),
                DataSourceTypeEnum.PULL_REQUEST);
    }

    @Override
    protected CrawledDataWrappedResponse<PullRequest> processBitbucketMessage() throws CrawlerWorkException {
        logger.debug("Process BitbucketPRJobMessage for endpoint {}, pull request - {}, - team {}, repo - {} ", this.message.getBaseUrl(),
                this.message.getId(), this.message.getTeamName(), this.message.getRepoName());
        CrawledDataWrappedResponse<PullRequest> response = this.responseFetcher.fetchEntity(PullRequest.class, this.message.crawlUrl());
        // Handling happens before the response is returned, so any commit-depth jobs are already
        // queued by then.
        handleResponse(response.getEntity());
        return response;
    }

    private void handleResponse(PullRequest pr) throws CrawlerWorkException {

        logger.debug("Saving PR {} in project - {}, repo - {}",pr.getId(),this.message.getTeamName(),this.message.getRepoName());

        // Enrich Pull Request Entity with more info
        enrichPR(pr);
        // Convert to Universal Model
        UMWrappedEntity<PullRequestUM> umWrappedEntity = converter.convert(pr);
        // The boolean returned by save is the only switch for sending commit jobs below.
        boolean crawlCommits = repository.save(umWrappedEntity);

        // if not Updated don't send Commit Jobs
        if (crawlCommits) {

            // Prepare all Commit Crawls
            Map<String, String> shas = commitShas(pr);
            logger.debug("Pushing {} PR commit depth jobs from pull request {}",shas.size(),pr.getId());

            sendCommitDepthJobMessages(this.message, shas);
        }
    }

    /**
     * Builds a hash-to-"self"-link map from the PR's commits, then adds the merge commit.
     * Collectors.toMap throws IllegalStateException if two commits share a hash. If the merge
     * commit's hash is already present, put replaces that entry. For example, commits a1 and b2
     * plus merge m3 give 3 entries, but a merge hash equal to a1 gives 2.
     */
    private Map<String, String> commitShas(PullRequest pullRequest) {

        Map<String, String> shas = pullRequest.getCommits().stream()
                .map(commit -> new AbstractMap.SimpleEntry<>(commit.getHash(), commit.linkFor("self")))
                .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));

        if (pullRequest.getMergeCommit() != null) {
            shas.put(pullRequest.getMergeCommit().getHash(),
                    pullRequest.getMergeCommit().linkFor("self"));
        }
        return shas;
    }


    /**
     * A new list is built on every call and holds only a PRCommitsAggregator tied to this message
     * and crawler.
     */
    private List<PRDataAggregator> aggregators() {
        return Stream.of(new PRCommitsAggregator(this.message, this.crawler))
                .collect(Collectors.toList());
    }

    /**
     * Aggregators run in list order and mutate the PR in place. This has to happen before
     * converter.convert so that whatever they populate reaches the universal model. A
     * CrawlerWorkException from any aggregator aborts the crawl before saving.
     */
    private void enrichPR(PullRequest pr) throws CrawlerWorkException {
        for (PRDataAggregator aggregator : aggregators()) {
            aggregator.populate(pr);
        }
    }
}
