/*
 * Turns a launch-crawl job into a Bitbucket crawl service. The base resolver is given a Bitbucket
 * crawl factory; for each launch message, a typed job message is generated from the crawler and
 * the job's message, given the crawler's endpoint as its base URL, and then wrapped with the
 * crawler in a BitbucketJobCrawl.
 */
package com.torrotro.agatha.crawlers.bitbucket.components;

import com.torrotro.agatha.crawlers.bitbucket.BitbucketCrawler;
import com.torrotro.agatha.crawlers.bitbucket.messages.BitbucketJobMessage;
import com.torrotro.agatha.crawlers.bitbucket.services.BitbucketJobCrawl;
import com.torrotro.agatha.crawlers.messages.CrawlerJobWrapper;
import com.torrotro.agatha.crawlers.shared.components.BaseCrawlResolver;
import com.torrotro.agatha.crawlers.shared.components.CrawlService;
import com.torrotro.impact.api.BaseCrawlerMessage;

public class BitbucketCrawlResolver<T extends BaseCrawlerMessage<T>> extends BaseCrawlResolver<BitbucketCrawler> {

    public BitbucketCrawlResolver() {
        super(new BitbucketCrawlFactory());
    }

    @Override
    protected CrawlService handleLaunchCrawlMessage(BitbucketCrawler crawler, CrawlerJobWrapper crawlerJob) throws IllegalAccessException, InstantiationException {
        // The job message must carry the base URL before the crawl object is built around it.
        BitbucketJobMessage m = buildJobMessage(crawler, crawlerJob.getMessage());
        return new BitbucketJobCrawl(crawler, m, null);
    }

    private BitbucketJobMessage buildJobMessage(BitbucketCrawler crawler, BaseCrawlerMessage crawlerMessage) throws InstantiationException, IllegalAccessException {
        BitbucketJobMessage m = crawler.generateNewMessage(BitbucketJobMessage.class, crawlerMessage);
        // Stores the endpoint in string form, so every job from this crawler targets the crawler's
        // configured endpoint.
        m.setBaseUrl(crawler.getEndpoint().toString());
        return m;
    }

}
