/*
 * Turns a launch-crawl job into a GitHub crawl service. The base resolver is given a GitHub crawl
 * factory. Each launch message is converted into a GithubJobMessage that takes the crawler's
 * endpoint as its base URL, and is then paired with the crawler in a GithubJobCrawl.
 */
package com.torrotro.agatha.crawlers.github.components;

import com.torrotro.agatha.crawlers.github.GithubCrawler;
import com.torrotro.agatha.crawlers.github.messages.GithubJobMessage;
import com.torrotro.agatha.crawlers.github.services.GithubJobCrawl;
import com.torrotro.agatha.crawlers.messages.CrawlerJobWrapper;
import com.torrotro.agatha.crawlers.shared.components.BaseCrawlResolver;
import com.torrotro.agatha.crawlers.shared.components.CrawlService;
import com.torrotro.impact.api.BaseCrawlerMessage;

public class GithubCrawlResolver<T extends BaseCrawlerMessage<T>> extends BaseCrawlResolver<GithubCrawler> {
    public GithubCrawlResolver() {
        super(new GithubCrawlFactory());
    }

    @Override
    protected CrawlService handleLaunchCrawlMessage(GithubCrawler crawler, CrawlerJobWrapper crawlerJob) throws IllegalAccessException, InstantiationException {
        GithubJobMessage message = buildJobMessage(crawler, crawlerJob.getMessage());
        return new GithubJobCrawl(crawler, message);
    }

    /**
     * The typed message is first built from the incoming one by generateNewMessage, then its base
     * URL is set from the endpoint's string form, so the endpoint value replaces whatever the
     * conversion produced.
     */
    private GithubJobMessage buildJobMessage(GithubCrawler crawler, BaseCrawlerMessage crawlerMessage) throws InstantiationException, IllegalAccessException {
        GithubJobMessage message = crawler.generateNewMessage(GithubJobMessage.class, crawlerMessage);
        message.setBaseUrl(crawler.getEndpoint().toString());
        return message;
    }
}
