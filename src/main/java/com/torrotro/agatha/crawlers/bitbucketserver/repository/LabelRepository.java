/*
 * Stores converted labels through BaseRepository. The crawler and data message are fixed at
 * construction and reused by every save. Each label goes out under the id and version already on
 * its wrapper, so two wrappers with the same id and version get the same coordinates.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.repository;

import com.torrotro.agatha.crawlers.bitbucketserver.BitbucketServerCrawler;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.models.LabelUM;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.models.UMWrappedEntity;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.impact.api.BaseCrawlerMessage;

public class LabelRepository extends BaseRepository<BitbucketServerCrawler, LabelUM> {

    public LabelRepository(BitbucketServerCrawler crawler, BaseCrawlerMessage dataMessage) {
        super(crawler, dataMessage);
    }

    @Override
    public boolean save(UMWrappedEntity<LabelUM> umData) throws CrawlerWorkException {
        return save(umData, new DefaultKeyValueCoordinatesGenerator(umData));
    }
}
