/*
 * Crawls a single pull request. valid() first asks the crawler whether this PR version needs
 * crawling; then processMessage fetches the PR, enriches it with commits and activities from two
 * aggregators and a change log computed from its diff, converts it to a PullRequestUM and saves
 * it. Commit depth jobs for the PR's commits, plus its merge commit when one is recorded, are sent
 * only when the repository save returns true. The converter, repository and diff calculator are
 * built once per crawl instance, and the converter is bound to this message's project key and repo
 * slug.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.services;

import com.torrotro.agatha.crawlers.bitbucketserver.BitbucketServerCrawler;
import com.torrotro.agatha.crawlers.bitbucketserver.BitbucketServerURLHelper;
import com.torrotro.agatha.crawlers.bitbucketserver.BitbucketServerUtil;
import com.torrotro.agatha.crawlers.bitbucketserver.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.bitbucketserver.components.DiffCalculator;
import com.torrotro.agatha.crawlers.bitbucketserver.components.prAggregators.PRDataAggregator;
import com.torrotro.agatha.crawlers.bitbucketserver.components.prAggregators.PullRequestActivitiesAggregator;
import com.torrotro.agatha.crawlers.bitbucketserver.components.prAggregators.PullRequestCommitsAggregator;
import com.torrotro.agatha.crawlers.bitbucketserver.messages.BitbucketServerPullRequestJobMessage;
import com.torrotro.agatha.crawlers.bitbucketserver.models.Activity;
import com.torrotro.agatha.crawlers.bitbucketserver.models.Commit;
import com.torrotro.agatha.crawlers.bitbucketserver.models.PullRequest;
import com.torrotro.agatha.crawlers.bitbucketserver.repository.KeyValueRepository;
import com.torrotro.agatha.crawlers.bitbucketserver.repository.PullRequestRepository;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.converters.PRConverter;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.converters.UMConverter;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.models.UMWrappedEntity;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.models.pr.PullRequestUM;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.impact.api.BaseCrawlerMessage;
import com.torrotro.impact.api.DataSourceTypeEnum;

import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitbucketServerPullRequestJobCrawl extends
    BaseEntityCrawl<BitbucketServerPullRequestJobMessage, PullRequest> {

    private static final Logger logger = LoggerFactory.getLogger(BitbucketServerPullRequestJobCrawl.class);

    private final UMConverter<PullRequestUM, PullRequest> converter;
    private final KeyValueRepository<PullRequestUM> repository;
    private final DiffCalculator diffCalculator;

    public BitbucketServerPullRequestJobCrawl(BitbucketServerCrawler crawler,
                                  BitbucketServerPullRequestJobMessage message,
                                  BaseCrawlerMessage dataMessage) {
        super(crawler, message, dataMessage);
        // The converter gets fixed source and entity labels together with the project key and repo
        // slug of this message.
        converter = new PRConverter("BitbucketServerPlugin", "v1", "PULL_REQUEST", "v1")
            .setProject(message.getProjectKey())
            .setRepo(message.getRepoSlug());
        // The repository's save result later decides whether this PR's commits are crawled.
        repository = new PullRequestRepository(crawler, dataMessage);
        diffCalculator = new DiffCalculator(crawler);
    }

    @Override
    protected CrawledDataWrappedResponse<PullRequest> processMessage() throws CrawlerWorkException {
        logger.debug(
            "Process BitbucketServerPullRequestJobMessage for endpoint {}, pull request - {}, - project {}, repo - {} ",
            message.getBaseUrl(),
            message.getId(),
            message.getProjectKey(),
            message.getRepoSlug());
        CrawledDataWrappedResponse<PullRequest> response
            = responseFetcher.fetchEntity(PullRequest.class, message.url());
        handleResponse(response.getEntity());
        return response;
    }

    @Override
    protected boolean valid() {
        return crawler.decideToContinueBeforeCrawling(
            dataMessage,
            Long.toString(message.getVersion()),
            BitbucketServerUtil.generateDataId(
                message.getProjectKey(),
                message.getRepoSlug(),
                Long.toString(message.getId())),
            DataSourceTypeEnum.PULL_REQUEST);
    }

    private void handleResponse(PullRequest pr) throws CrawlerWorkException {
        logger.debug("Saving PR {} in project - {}, repo - {}",
            pr.getId(),
            message.getProjectKey(),
            message.getRepoSlug());

        // Enrichment must run before convert so that commits, activities and the change log are
        // part of the saved record. commitShas below also relies on getCommits having been filled
        // by the commits aggregator.
        enrichPR(pr);

        UMWrappedEntity<PullRequestUM> umWrappedEntity = converter.convert(pr);
        // When save returns false, no commit depth jobs are sent for this PR.
        boolean crawlCommits = repository.save(umWrappedEntity);
        if (crawlCommits) {
            Set<String> shas = commitShas(pr);
            logger.debug("Pushing {} PR commit depth jobs from pull request {}", shas.size(), pr.getId());
            sendCommitDepthJobMessages(message, shas);
        }
    }

    /**
     * Builds the diffs URL from the base URL, project key, repo slug, the "pull-requests" segment
     * and this PR's id. DiffCalculator reads this URL to derive the change log.
     */
    private URL diffUrl() throws CrawlerWorkException {
        return BitbucketServerURLHelper.diffsURL(
            message.getBaseUrl(),
            message.getProjectKey(),
            message.getRepoSlug(),
            "pull-requests",
            Long.toString(message.getId()));
    }

    /**
     * A new list of aggregators is built on every call, with commits populated before activities.
     */
    private List<PRDataAggregator> aggregators() {
        return Stream.<PRDataAggregator>of(
            new PullRequestCommitsAggregator(message, crawler),
            new PullRequestActivitiesAggregator(message, crawler))
            .collect(Collectors.toList());
    }

    private void enrichPR(PullRequest pr) throws CrawlerWorkException {
        for (PRDataAggregator aggregator : aggregators()) {
            aggregator.populate(pr);
        }
        pr.setChangeLog(diffCalculator.changeLogFromDiff(diffUrl()));
    }

    /**
     * Starts from the ids in getCommits, which must be non-null; when activities are null that
     * step is skipped. Only the first activity whose action equals "merged", ignoring case,
     * contributes its commit id. For example, commits {a,b} plus a merged activity on c give
     * {a,b,c}; if the merge commit is a, the set stays {a,b}.
     */
    private Set<String> commitShas(PullRequest pullRequest) {
        Set<String> shas = pullRequest.getCommits().stream().map(Commit::getId).collect(Collectors.toSet());
        if (pullRequest.getActivities() != null) {
            pullRequest.getActivities().stream()
                .filter(activity -> activity.getAction().equalsIgnoreCase("merged")).findFirst()
                .map(Activity::getCommit)
                .map(Commit::getId)
                .ifPresent(id -> shas.add(id));
        }
        return shas;
    }

}
