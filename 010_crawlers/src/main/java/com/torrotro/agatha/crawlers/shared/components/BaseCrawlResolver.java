/*
 * Picks the crawl service for a job by the type of its message: data messages go to the shared
 * factory, and all others go to a subclass hook. Reflection failures from that hook are wrapped in
 * CrawlerWorkException, so callers see a single exception type.
 */
package com.torrotro.agatha.crawlers.shared.components;

import com.torrotro.agatha.crawlers.AbstractCrawler;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.messages.CrawlerDataMessage;
import com.torrotro.agatha.crawlers.messages.CrawlerJobWrapper;
import com.torrotro.agatha.crawlers.messages.CrawlerMessage;

public abstract class BaseCrawlResolver<C extends AbstractCrawler, T extends CrawlerMessage<T>> implements CrawlResolver<C, T> {

    protected final CrawlFactory<C> crawlFactory;

    public BaseCrawlResolver(CrawlFactory<C> crawlFactory) {
        this.crawlFactory = crawlFactory;
    }

    @Override
    public CrawlService resolve(C crawler, CrawlerJobWrapper<T> crawlerJob) throws CrawlerWorkException {
        try {
            // Only CrawlerDataMessage payloads may take the factory path, because
            // handleAllCrawlMessage casts the message to that type.
            if (crawlerJob.getMessage() instanceof CrawlerDataMessage) {
                return handleAllCrawlMessage(crawler, crawlerJob);
            } else {
                return handleLaunchCrawlMessage(crawler, crawlerJob);
            }
        } catch (IllegalAccessException | InstantiationException e) {
            throw new CrawlerWorkException(e);
        }
    }

    /**
     * Subclasses build the service for launch messages, possibly by reflection; the reflective
     * exceptions it may throw are caught and wrapped in resolve.
     */
    protected abstract CrawlService handleLaunchCrawlMessage(C crawler, CrawlerJobWrapper<T> crawlerJob) throws IllegalAccessException, InstantiationException;

    protected CrawlService handleAllCrawlMessage(C crawler, CrawlerJobWrapper<T> crawlerJob) throws CrawlerWorkException {
        return crawlFactory.getInstance(crawler, (CrawlerDataMessage) crawlerJob.getMessage());
    }
}
