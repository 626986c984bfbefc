package com.torrotro.agatha.crawlers.shared.components;

import com.torrotro.agatha.crawlers.AbstractCrawler;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.messages.CrawlerJobWrapper;

/**
 * This class handles crawl messages in following manner
 *
 * if crawl message type is launch then
 * handleLaunchCrawlMessage is called
 *
 * else
 * handleAllCrawlMessage is called that returns appropriate subclass of CrawlService
 * for processing
 *
 * @param <C> Crawler type
 */
public abstract class BaseCrawlResolver<C extends AbstractCrawler>
        implements CrawlResolver<C> {

    protected final CrawlFactory<C> crawlFactory;

    public BaseCrawlResolver(CrawlFactory<C> crawlFactory) {
        this.crawlFactory = crawlFactory;
    }

    @Override
    public CrawlService resolve(C crawler, CrawlerJobWrapper crawlerJob) throws CrawlerWorkException {
        try {
            return (crawlerJob.getMessage().isLaunch()) ?
                    handleLaunchCrawlMessage(crawler, crawlerJob) : handleAllCrawlMessage(crawler, crawlerJob);
        } catch (IllegalAccessException | InstantiationException e) {
            throw new CrawlerWorkException(e);
        }
    }

    protected abstract CrawlService handleLaunchCrawlMessage(C crawler, CrawlerJobWrapper crawlerJob) throws IllegalAccessException, InstantiationException;

    /**
     * Default route for non-launch messages. Subclasses may override it to pick a service
     * differently.
     */
    protected CrawlService handleAllCrawlMessage(C crawler, CrawlerJobWrapper crawlerJob) throws CrawlerWorkException {
        return crawlFactory.getInstance(crawler, crawlerJob.getMessage());
    }
}
