/*
 * Persists converted pull requests for the Bitbucket crawler, using the pull request model type
 * from the bitbucketserver package. Saving delegates to the shared two-argument save with a
 * default key-value coordinates generator built from the same wrapped entity, and returns its
 * result unchanged.
 */
package com.torrotro.agatha.crawlers.bitbucket.repository;

import com.torrotro.agatha.crawlers.bitbucket.BitbucketCrawler;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.models.pr.PullRequestUM;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.shared.repository.BaseRepository;
import com.torrotro.agatha.crawlers.shared.transform.UMWrappedEntity;
import com.torrotro.impact.api.BaseCrawlerMessage;

public class PullRequestRepository extends BaseRepository<BitbucketCrawler, PullRequestUM> {

    public PullRequestRepository(BitbucketCrawler crawler, BaseCrawlerMessage dataMessage) {
        super(crawler, dataMessage);
    }

    @Override
    public boolean save(UMWrappedEntity<PullRequestUM> umData) throws CrawlerWorkException {
        return save(umData, new BaseRepository.DefaultKeyValueCoordinatesGenerator(umData));
    }
}
