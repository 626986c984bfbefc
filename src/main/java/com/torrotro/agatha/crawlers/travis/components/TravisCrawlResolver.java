/*
 * Plugs the Travis factory into the shared resolver and handles the launch message. From the
 * incoming message it derives a TravisJobMessage through the crawler's generateNewMessage, sets
 * the crawler's endpoint as base URL along with its username, and starts a TravisJobCrawl with it.
 */
package com.torrotro.agatha.crawlers.travis.components;

import com.torrotro.agatha.crawlers.messages.CrawlerJobWrapper;
import com.torrotro.agatha.crawlers.shared.components.BaseCrawlResolver;
import com.torrotro.agatha.crawlers.shared.components.CrawlService;
import com.torrotro.agatha.crawlers.travis.TravisCrawler;
import com.torrotro.agatha.crawlers.travis.messages.TravisJobMessage;
import com.torrotro.agatha.crawlers.travis.services.TravisJobCrawl;
import com.torrotro.impact.api.BaseCrawlerMessage;

public class TravisCrawlResolver extends BaseCrawlResolver<TravisCrawler> {

    public TravisCrawlResolver() {
        super(new TravisCrawlFactory());
    }

    @Override
    protected CrawlService handleLaunchCrawlMessage(TravisCrawler crawler, CrawlerJobWrapper crawlerJob) throws IllegalAccessException, InstantiationException {
        final TravisJobMessage message = buildJobMessage(crawler, crawlerJob.getMessage());
        // Null goes where factory-built crawls receive the raw message, since this message was
        // created here rather than read from a payload.
        return new TravisJobCrawl(crawler, message, null);
    }

    private TravisJobMessage buildJobMessage(TravisCrawler crawler, BaseCrawlerMessage crawlerMessage) throws InstantiationException, IllegalAccessException {
        final TravisJobMessage message = crawler.generateNewMessage(TravisJobMessage.class, crawlerMessage);
        // Overwrites any baseUrl and userName copied by generateNewMessage with the crawler's
        // current configuration.
        message.setBaseUrl(crawler.getEndpoint().toString()).setUserName(crawler.getUsername());
        return message;
    }
}
