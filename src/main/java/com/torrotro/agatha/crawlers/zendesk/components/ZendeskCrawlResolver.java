/*
 * Passes a ZendeskCrawlFactory to BaseCrawlResolver and handles launch messages itself by building
 * a ZendeskJobCrawl. The type parameter T only types the message that buildJobMessage receives.
 */
package com.torrotro.agatha.crawlers.zendesk.components;

import com.torrotro.agatha.crawlers.messages.CrawlerJobWrapper;
import com.torrotro.agatha.crawlers.shared.components.BaseCrawlResolver;
import com.torrotro.agatha.crawlers.shared.components.CrawlService;
import com.torrotro.agatha.crawlers.zendesk.ZendeskCrawler;
import com.torrotro.agatha.crawlers.zendesk.messages.ZendeskJobMessage;
import com.torrotro.agatha.crawlers.zendesk.services.ZendeskJobCrawl;
import com.torrotro.impact.api.BaseCrawlerMessage;

public class ZendeskCrawlResolver<T extends BaseCrawlerMessage<T>> extends BaseCrawlResolver<ZendeskCrawler> {

    public ZendeskCrawlResolver() {
        super(new ZendeskCrawlFactory());
    }
    
    @Override
    protected CrawlService handleLaunchCrawlMessage(final ZendeskCrawler crawler,
                                                    final CrawlerJobWrapper crawlerJob) throws IllegalAccessException, InstantiationException {
        // The launch message is converted into a Zendesk job message before the job crawl is
        // created.
        final ZendeskJobMessage message = buildJobMessage(crawler, crawlerJob.getMessage());
        return new ZendeskJobCrawl(crawler, message);
    }

    private ZendeskJobMessage buildJobMessage(final ZendeskCrawler crawler,
                                              final BaseCrawlerMessage<T> crawlerMessage) throws InstantiationException, IllegalAccessException {
        ZendeskJobMessage message = crawler.generateNewMessage(ZendeskJobMessage.class, crawlerMessage);
        // Overwrites any base URL carried over by generateNewMessage with the crawler's current
        // endpoint.
        message.setBaseUrl(crawler.getEndpoint().toString());
        return message;
    }
}
