package com.torrotro.agatha.crawlers.bitbucketserver.components;

import com.torrotro.agatha.crawlers.AbstractCrawler;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.messages.CrawlerJobWrapper;

/**
 * Resolves the crawl service for a crawler job of a particular crawler instance
 */
public interface CrawlResolver<C extends AbstractCrawler> {

    /**
     * Returns the service chosen for the job. Running it is left to the caller through execute.
     */
    CrawlService resolve(final C crawler, final CrawlerJobWrapper crawlerJob) throws CrawlerWorkException;
}
