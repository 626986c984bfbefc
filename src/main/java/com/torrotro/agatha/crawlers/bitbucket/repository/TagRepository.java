/*
 * Persists LabelUM entities for the Bitbucket crawler through the shared repository. Its save
 * passes the wrapped entity along with a default key-value coordinates generator made from that
 * same entity, and returns the shared save's result.
 */
package com.torrotro.agatha.crawlers.bitbucket.repository;

import com.torrotro.agatha.crawlers.bitbucket.BitbucketCrawler;
import com.torrotro.agatha.crawlers.bitbucket.transform.models.LabelUM;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.shared.repository.BaseRepository;
import com.torrotro.agatha.crawlers.shared.transform.UMWrappedEntity;
import com.torrotro.impact.api.BaseCrawlerMessage;

public class TagRepository extends BaseRepository<BitbucketCrawler, LabelUM> {

    public TagRepository(BitbucketCrawler crawler, BaseCrawlerMessage dataMessage) {
        super(crawler, dataMessage);
    }

    @Override
    public boolean save(UMWrappedEntity<LabelUM> umData) throws CrawlerWorkException {
        return save(umData, new BaseRepository.DefaultKeyValueCoordinatesGenerator(umData));
    }
}
