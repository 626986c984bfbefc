/*
 * Stores converted commits through BaseRepository. The crawler and data message are fixed at
 * construction and reused by every save. Each commit goes out under the id and version already on
 * its wrapper, so two wrappers with the same id and version get the same coordinates.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.repository;

import com.torrotro.agatha.crawlers.bitbucketserver.BitbucketServerCrawler;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.models.CommitUM;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.models.UMWrappedEntity;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.impact.api.BaseCrawlerMessage;

public class CommitRepository extends BaseRepository<BitbucketServerCrawler, CommitUM> {

    public CommitRepository(BitbucketServerCrawler crawler, BaseCrawlerMessage dataMessage) {
        super(crawler, dataMessage);
    }

    @Override
    public boolean save(UMWrappedEntity<CommitUM> umData) throws CrawlerWorkException {
        return save(umData, new DefaultKeyValueCoordinatesGenerator(umData));
    }
}
