/*
 * Binds the shared crawl service to ZendeskCrawler and a ZendeskJobMessage subtype for every
 * Zendesk crawl step. Subclasses implement processMessage and chain to the next step by queuing a
 * message derived from the current one.
 */
package com.torrotro.agatha.crawlers.zendesk.services;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.shared.services.BaseCrawlService;
import com.torrotro.agatha.crawlers.zendesk.ZendeskCrawler;
import com.torrotro.agatha.crawlers.zendesk.messages.ZendeskJobMessage;
import com.torrotro.impact.api.BaseCrawlerMessage;

public abstract class ZendeskBaseCrawl<T extends ZendeskJobMessage, R> extends BaseCrawlService<ZendeskCrawler, T, R> {

    public ZendeskBaseCrawl(ZendeskCrawler crawler, T message, BaseCrawlerMessage dataMessage) {
        super(crawler, message, dataMessage);
    }

    /**
     * Has the crawler derive a message of the given class from the current one, wraps it in a data
     * message labelled with that class's simple name, and queues it. Reflective construction
     * failures are rethrown as CrawlerWorkException.
     */
    protected <M extends ZendeskJobMessage> void sendMessage(Class<M> clazz) throws CrawlerWorkException {
        try {
            crawler.sendCrawlerTaskMessage(createDataMessage(clazz.getSimpleName(), crawler.generateNewMessage(clazz, message)));
        } catch (IllegalAccessException | InstantiationException e) {
            throw new CrawlerWorkException(e);
        }
    }

}
