/*
 * Persists converted commits through the shared key-value repository, deriving storage coordinates
 * with the default generator built from the same wrapped entity. The commit crawl uses the boolean
 * returned by save to decide whether to queue the commit's parents.
 */
package com.torrotro.agatha.crawlers.bitbucket.repository;

import com.torrotro.agatha.crawlers.bitbucket.BitbucketCrawler;
import com.torrotro.agatha.crawlers.bitbucket.transform.models.CommitUM;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.shared.repository.BaseRepository;
import com.torrotro.agatha.crawlers.shared.transform.UMWrappedEntity;
import com.torrotro.impact.api.BaseCrawlerMessage;

public class CommitRepository extends BaseRepository<BitbucketCrawler, CommitUM> {

    public CommitRepository(BitbucketCrawler crawler, BaseCrawlerMessage dataMessage) {
        super(crawler, dataMessage);
    }

    @Override
    public boolean save(UMWrappedEntity<CommitUM> umData) throws CrawlerWorkException {
        return save(umData, new BaseRepository.DefaultKeyValueCoordinatesGenerator(umData));
    }
}
