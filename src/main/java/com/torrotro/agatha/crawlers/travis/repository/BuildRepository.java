/*
 * Saves converted Travis build records through the shared base repository, and each saved record
 * gets a key-value coordinates generator built from that same record.
 */
package com.torrotro.agatha.crawlers.travis.repository;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.shared.repository.BaseRepository;
import com.torrotro.agatha.crawlers.shared.transform.UMWrappedEntity;
import com.torrotro.agatha.crawlers.travis.TravisCrawler;
import com.torrotro.agatha.crawlers.travis.transform.models.BuildUM;
import com.torrotro.impact.api.BaseCrawlerMessage;

public class BuildRepository extends BaseRepository<TravisCrawler, BuildUM> {

    public BuildRepository(TravisCrawler crawler, BaseCrawlerMessage dataMessage) {
        super(crawler, dataMessage);
    }

    @Override
    public boolean save(UMWrappedEntity<BuildUM> umData) throws CrawlerWorkException {
        // A new coordinates generator is made on every call from the entity being saved, so each
        // record is keyed from its own data. Nothing is cached between saves.
        return save(umData, new DefaultKeyValueCoordinatesGenerator(umData));
    }
}
