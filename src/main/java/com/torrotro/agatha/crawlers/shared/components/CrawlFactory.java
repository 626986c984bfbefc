/*
 * Contract for building the crawl service that handles a given crawler and message, with failures
 * reported as CrawlerWorkException.
 */
package com.torrotro.agatha.crawlers.shared.components;

import com.torrotro.agatha.crawlers.AbstractCrawler;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.impact.api.BaseCrawlerMessage;

public interface CrawlFactory<C extends AbstractCrawler> {
    CrawlService getInstance(C crawler, BaseCrawlerMessage crawlerDataMessage) throws CrawlerWorkException;
}
