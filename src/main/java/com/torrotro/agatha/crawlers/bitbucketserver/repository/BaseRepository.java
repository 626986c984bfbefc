/*
 * Stores converted entities by handing them to the crawler together with the shared data message.
 * Subclasses implement save(umData) by choosing a KeyValueCoordinatesGenerator, which supplies the
 * artifact id and version that go to the crawler along with the data. The crawler's boolean reply
 * is passed back unchanged, so callers can decide whether to continue.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.repository;

import com.torrotro.agatha.crawlers.AbstractCrawler;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.generators.KeyValueCoordinatesGenerator;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.models.UMWrappedEntity;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.impact.api.BaseCrawlerMessage;

public abstract class BaseRepository<C extends AbstractCrawler, E> implements KeyValueRepository<E> {

    protected final C crawler;
    protected final BaseCrawlerMessage dataMessage;

    public BaseRepository(C crawler, BaseCrawlerMessage dataMessage) {
        this.crawler = crawler;
        this.dataMessage = dataMessage;
    }

    /**
     * Returns whatever sendCrawledDataAndDecideToContinue answers; the commit crawl treats false
     * as a signal to stop following that commit's parents.
     */
    protected boolean save(UMWrappedEntity<E> umData, KeyValueCoordinatesGenerator generator) throws CrawlerWorkException {
        return crawler.sendCrawledDataAndDecideToContinue(dataMessage, umData.getWrappedData(),
                umData.getDataSourceType(), generator.artifactId(), generator.version());
    }

    /**
     * Uses the wrapped entity's own id and version as the storage coordinates.
     */
    static class DefaultKeyValueCoordinatesGenerator<E> implements KeyValueCoordinatesGenerator {

        private final UMWrappedEntity<E> umData;

        DefaultKeyValueCoordinatesGenerator(UMWrappedEntity<E> umData) {
            this.umData = umData;
        }

        @Override
        public String artifactId() {
            return umData.getId();
        }

        @Override
        public String version() {
            return umData.getVersion();
        }
    }
}
