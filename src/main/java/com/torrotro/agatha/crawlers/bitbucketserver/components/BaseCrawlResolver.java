package com.torrotro.agatha.crawlers.bitbucketserver.components;

import com.torrotro.agatha.crawlers.AbstractCrawler;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.messages.CrawlerJobWrapper;

public abstract class BaseCrawlResolver<C extends AbstractCrawler> implements CrawlResolver<C> {
    protected final CrawlFactory<C> crawlFactory;

    public BaseCrawlResolver(final CrawlFactory<C> crawlFactory) {
        this.crawlFactory = crawlFactory;
    }

    /**
     * Creates the proper crawlService which holds the actual logic of the crawling process.
     * The crawl service is chosen from the crawlerJob properties (isLaunch and crawl data key).
     * <p>
     * Crawl services are either the launcher of the all-crawl process or handle part of it.
     *
     * @param crawler    generic instance
     * @param crawlerJob crawler job wrapper
     * @return crawlService
     */
    @Override
    public CrawlService resolve(final C crawler, final CrawlerJobWrapper crawlerJob) throws CrawlerWorkException {
        try {
            // Non-launch messages are dispatched by data key through the factory. Only launch
            // messages reach the subclass hook.
            return !crawlerJob.getMessage().isLaunch()
                    ? handleAllCrawlMessage(crawler, crawlerJob)
                    : handleLaunchCrawlMessage(crawler, crawlerJob);
        } catch (IllegalAccessException | InstantiationException e) {
            // Reflection failures from building a launch message are wrapped, because
            // CrawlerWorkException is the only checked type resolve declares.
            throw new CrawlerWorkException(e);
        }
    }


    /**
     * handle launch of the all-crawl process
     *
     * @return crawlService
     */
    protected abstract CrawlService handleLaunchCrawlMessage(
            final C crawler,
            final CrawlerJobWrapper crawlerJob
    ) throws IllegalAccessException, InstantiationException;

    /**
     * handle part-crawl message cases
     *
     * @return crawlService
     */
    protected CrawlService handleAllCrawlMessage(
            final C crawler,
            final CrawlerJobWrapper crawlerJob
    ) throws CrawlerWorkException {
        // Any CrawlerWorkException from the factory, such as an unknown data key, passes straight
        // to the caller of resolve.
        return crawlFactory.getInstance(crawler, crawlerJob.getMessage());
    }
}
