/*
 * Contract for choosing the crawl service that runs a crawler's job, with failures reported as
 * CrawlerWorkException.
 */
package com.torrotro.agatha.crawlers.shared.components;

import com.torrotro.agatha.crawlers.AbstractCrawler;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.messages.CrawlerJobWrapper;

public interface CrawlResolver<C extends AbstractCrawler> {
    CrawlService resolve(C crawler, CrawlerJobWrapper crawlerJob) throws CrawlerWorkException;
}
