/*
 * Turns a launch message for the Bitbucket Server crawler into a new top-level job crawl.
 * Non-launch messages go through the base resolver to BitbucketCrawlFactory.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.components;

import com.torrotro.agatha.crawlers.bitbucketserver.BitbucketServerCrawler;
import com.torrotro.agatha.crawlers.bitbucketserver.messages.BitbucketServerJobMessage;
import com.torrotro.agatha.crawlers.bitbucketserver.services.BitbucketServerJobCrawl;
import com.torrotro.agatha.crawlers.messages.CrawlerJobWrapper;
import com.torrotro.impact.api.BaseCrawlerMessage;

public class BitbucketServerCrawlResolver extends BaseCrawlResolver<BitbucketServerCrawler> {

    public BitbucketServerCrawlResolver() {
        // The factory is created here and held by the base class, which uses it for every
        // non-launch message.
        super(new BitbucketCrawlFactory());
    }

    @Override
    protected CrawlService handleLaunchCrawlMessage(final BitbucketServerCrawler crawler,
                                          final CrawlerJobWrapper crawlerJob) throws IllegalAccessException, InstantiationException {
        // Unlike the factory path, which converts the incoming message, a launch builds its job
        // message through the crawler and then fills in crawl settings.
        final BitbucketServerJobMessage message = buildBitbucketServerJobMessage(crawler, crawlerJob.getMessage());
        return new BitbucketServerJobCrawl(crawler, message);
    }


    /**
     * Builds the job message for this crawler from the incoming base crawler message,
     * using the crawler endpoint as base url.
     *
     * @return messageForSelectedCrawler
     */
    private BitbucketServerJobMessage buildBitbucketServerJobMessage(
            final BitbucketServerCrawler crawler, final BaseCrawlerMessage crawlerMessage) throws InstantiationException, IllegalAccessException {
        final BitbucketServerJobMessage jobMessage = crawler.generateNewMessage(BitbucketServerJobMessage.class, crawlerMessage);
        // The base URL is taken from the crawler's configured endpoint, and the limit is set to
        // the project and repository page size of 50.
        jobMessage.setBaseUrl(crawler.getEndpoint().toString());
        jobMessage.setLimit(BitbucketServerConstants.PROJECT_REPO_PAGE_SIZE);
        return jobMessage;
    }
}
