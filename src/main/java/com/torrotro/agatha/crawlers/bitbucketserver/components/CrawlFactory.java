package com.torrotro.agatha.crawlers.bitbucketserver.components;

import com.torrotro.agatha.crawlers.AbstractCrawler;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.impact.api.BaseCrawlerMessage;

/**
 * Defines interface of models to create crawl instances
 */
public interface CrawlFactory<C extends AbstractCrawler> {

    /**
     * create appropriate crawlService for incoming crawler job message
     * @param crawler crawler instance
     * @param message crawler job message
     */
    CrawlService getInstance(final C crawler, final BaseCrawlerMessage message) throws CrawlerWorkException;

}
