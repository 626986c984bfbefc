/*
 * Crawls a single commit, then walks its history by scheduling jobs for its parents. Before
 * fetching, valid asks the crawler whether this commit should be crawled. processMessage fetches
 * the commit, drops it if it is not newer than the cut-off date, attaches a change log built from
 * its diff, then converts and saves it. Parent jobs are sent only when the save says to continue,
 * so the walk stops at old commits, at commits the crawler declines and at ids CommitsCache has
 * already seen.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.services;

import com.torrotro.agatha.crawlers.bitbucketserver.BitbucketServerCrawler;
import com.torrotro.agatha.crawlers.bitbucketserver.BitbucketServerURLHelper;
import com.torrotro.agatha.crawlers.bitbucketserver.BitbucketServerUtil;
import com.torrotro.agatha.crawlers.bitbucketserver.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.bitbucketserver.components.DiffCalculator;
import com.torrotro.agatha.crawlers.bitbucketserver.messages.BitbucketServerCommitJobMessage;
import com.torrotro.agatha.crawlers.bitbucketserver.models.Commit;
import com.torrotro.agatha.crawlers.bitbucketserver.models.Sha;
import com.torrotro.agatha.crawlers.bitbucketserver.repository.CommitRepository;
import com.torrotro.agatha.crawlers.bitbucketserver.repository.KeyValueRepository;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.converters.CommitConverter;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.converters.UMConverter;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.models.CommitUM;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.models.UMWrappedEntity;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.impact.api.BaseCrawlerMessage;
import com.torrotro.impact.api.DataSourceTypeEnum;

import java.net.URL;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitbucketServerCommitJobCrawl extends BaseEntityCrawl<BitbucketServerCommitJobMessage, Commit> {

    private final static Logger logger = LoggerFactory.getLogger(BitbucketServerCommitJobCrawl.class);

    private final UMConverter<CommitUM, Commit> converter;
    private final KeyValueRepository<CommitUM> repository;
    private final DiffCalculator diffCalculator;

    public BitbucketServerCommitJobCrawl(BitbucketServerCrawler crawler, BitbucketServerCommitJobMessage message, BaseCrawlerMessage dataMessage) {
        super(crawler, message, dataMessage);
        // The converter gets fixed plugin, version and entity type strings plus this message's
        // project and repo.
        this.converter = new CommitConverter("BitbucketServerPlugin", "v1", "COMMIT", "v1")
                .setProject(message.getProjectKey())
                .setRepo(message.getRepoSlug());
        // The repository and the diff calculator share this job's crawler, and the repository also
        // gets its data message.
        this.repository = new CommitRepository(crawler, dataMessage);
        this.diffCalculator = new DiffCalculator(crawler);
    }

    @Override
    protected boolean valid() {
        // This runs before any fetch, so a declined commit costs no request. The data id is built
        // from the project key, repo slug and commit id.
        return crawler.decideToContinueBeforeCrawling(dataMessage, message.getId(),
                BitbucketServerUtil.generateDataId(message.getProjectKey(), message.getRepoSlug(), message.getId()), DataSourceTypeEnum.COMMIT);
    }

    @Override
    protected CrawledDataWrappedResponse<Commit> processMessage() throws CrawlerWorkException {
        logger.debug("Process BitbucketServerCommitJobMessage for endpoint {}, commit - {}, - project {}, repo - {} ", message.getBaseUrl(), message.getId(), message.getProjectKey(), message.getRepoSlug());
        CrawledDataWrappedResponse<Commit> commit = responseFetcher.fetchEntity(Commit.class, message.url());
        handleResponse(commit.getEntity());
        return commit;
    }

    private void handleResponse(Commit c) throws CrawlerWorkException {
        // A commit not newer than the oldest valid date is neither saved nor followed, which
        // bounds the history walk by time.
        if (!isValidCommit(c)) return;
        logger.debug("Saving commit {} in project - {}, repo - {}", c.getId(), message.getProjectKey(), message.getRepoSlug());

        // Enrichment comes before conversion so the converter receives the commit with its change
        // log set.
        enrichCommit(c);

        UMWrappedEntity<CommitUM> umWrappedEntity = converter.convert(c);
        // A false save result stops the walk at this commit.
        if (repository.save(umWrappedEntity)) {
            logger.debug("Pushing {} parent commit depth jobs from commit {}", c.getParents().size(), c.getId());
            // Parent ids pass through a set, so a parent listed twice yields at most one job, and
            // a commit with no parents sends none.
            sendCommitDepthJobMessages(message,
                    c.getParents().stream().map(Sha::getId).collect(Collectors.toSet()));
        }
    }

    private void enrichCommit(Commit c) throws CrawlerWorkException {
        // DiffCalculator turns the commit's diffs URL into a ChangeLog of file and line counts.
        c.setChangeLog(diffCalculator.changeLogFromDiff(diffUrl()));
    }

    private URL diffUrl() throws CrawlerWorkException {
        // Built from the base URL, project key, repo slug, the "commits" path segment and the
        // commit id.
        return BitbucketServerURLHelper.diffsURL(message.getBaseUrl(), message.getProjectKey(), message.getRepoSlug(), "commits", message.getId());
    }
}
