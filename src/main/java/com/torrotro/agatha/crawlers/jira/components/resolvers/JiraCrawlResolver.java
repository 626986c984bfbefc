/*
 * Resolves Jira crawl jobs. It passes the Jira factory to the base resolver, and it turns a launch
 * message into a JiraLaunchCrawl seeded with a new JiraCrawlMessage.
 */
package com.torrotro.agatha.crawlers.jira.components.resolvers;

import com.torrotro.agatha.crawlers.jira.JiraCrawler;
import com.torrotro.agatha.crawlers.jira.components.factories.JiraCrawlFactory;
import com.torrotro.agatha.crawlers.jira.messages.JiraCrawlMessage;
import com.torrotro.agatha.crawlers.jira.services.crawl.JiraLaunchCrawl;
import com.torrotro.agatha.crawlers.messages.CrawlerJobWrapper;
import com.torrotro.agatha.crawlers.shared.components.BaseCrawlResolver;
import com.torrotro.agatha.crawlers.shared.components.CrawlService;
import com.torrotro.impact.api.BaseCrawlerMessage;

public class JiraCrawlResolver<T extends BaseCrawlerMessage<T>> extends BaseCrawlResolver<JiraCrawler> {

    public JiraCrawlResolver() {
        super(new JiraCrawlFactory());
    }

    @Override
    protected CrawlService handleLaunchCrawlMessage(JiraCrawler crawler, CrawlerJobWrapper crawlerJob) throws IllegalAccessException, InstantiationException {
        // Reflection errors from creating the message are declared to the caller, not caught here.
        return new JiraLaunchCrawl(crawler, initialCrawlMessage(crawler, crawlerJob.getMessage()));
    }

    private JiraCrawlMessage initialCrawlMessage(JiraCrawler crawler, BaseCrawlerMessage crawlerMessage) throws InstantiationException, IllegalAccessException {
        // The crawler derives the new message from the incoming one. The data key is then set to
        // JiraCrawlMessage and the base URL to the crawler's endpoint.
        JiraCrawlMessage message = crawler.generateNewMessage(JiraCrawlMessage.class, crawlerMessage);
        message.setDataKey(message.getClass().getSimpleName());
        message.setBaseUrl(crawler.getEndpoint().toString());
        return message;
    }
}
