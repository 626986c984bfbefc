/*
 * Picks and builds the CrawlService for a crawler message from its data key, compared
 * case-insensitively, covering a ticket listing, a single ticket and custom fields. Each builder
 * deserializes the message with the crawler's mapper into the matching typed message, then passes
 * the crawler, that typed message and the raw message to the service. Deserialization IOExceptions
 * and unknown keys both surface as CrawlerWorkException, the one type getInstance declares.
 */
package com.torrotro.agatha.crawlers.zendesk.components;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.shared.components.BaseCrawlFactory;
import com.torrotro.agatha.crawlers.shared.components.CrawlService;
import com.torrotro.agatha.crawlers.zendesk.ZendeskCrawler;
import com.torrotro.agatha.crawlers.zendesk.messages.ZendeskCustomFieldsMessage;
import com.torrotro.agatha.crawlers.zendesk.messages.ZendeskTicketMessage;
import com.torrotro.agatha.crawlers.zendesk.messages.ZendeskTicketsMessage;
import com.torrotro.agatha.crawlers.zendesk.services.ZendeskCustomFieldsCrawl;
import com.torrotro.agatha.crawlers.zendesk.services.ZendeskTicketCrawl;
import com.torrotro.agatha.crawlers.zendesk.services.ZendeskTicketsCrawl;
import com.torrotro.impact.api.BaseCrawlerMessage;

import java.io.IOException;

public class ZendeskCrawlFactory extends BaseCrawlFactory<ZendeskCrawler> {

    private CrawlService ticketsCrawl(final ZendeskCrawler crawler,
                                      final BaseCrawlerMessage crawlerDataMessage) throws IOException {
        return new ZendeskTicketsCrawl(
                crawler,
                deserialize(crawler.getMapper(), crawlerDataMessage, ZendeskTicketsMessage.class),
                crawlerDataMessage);
    }

    private CrawlService ticketCrawl(final ZendeskCrawler crawler,
                                     final BaseCrawlerMessage crawlerDataMessage) throws IOException {
        return new ZendeskTicketCrawl(
                crawler,
                deserialize(crawler.getMapper(), crawlerDataMessage, ZendeskTicketMessage.class),
                crawlerDataMessage);
    }

    private CrawlService customFieldsCrawl(final ZendeskCrawler crawler,
                                           final BaseCrawlerMessage crawlerDataMessage) throws IOException {
        return new ZendeskCustomFieldsCrawl(
                crawler,
                deserialize(crawler.getMapper(), crawlerDataMessage, ZendeskCustomFieldsMessage.class),
                crawlerDataMessage);
    }

    @Override
    public CrawlService getInstance(final ZendeskCrawler crawler,
                                    final BaseCrawlerMessage message) throws CrawlerWorkException {
        try {
            final CrawlService crawlService;
            // Lower-casing lets "ZendeskTicketsMessage" and "zendeskticketsmessage" both select
            // the tickets crawl.
            switch (message.getDataKey().toLowerCase()) {
                case "zendeskticketsmessage":
                    crawlService = ticketsCrawl(crawler, message);
                    break;
                case "zendeskticketmessage":
                    crawlService = ticketCrawl(crawler, message);
                    break;
                case "zendeskcustomfieldsmessage":
                    crawlService = customFieldsCrawl(crawler, message);
                    break;
                default:
                    // An unrecognized key fails the job instead of returning null.
                    throw new CrawlerWorkException("No Crawler implementation found.");
            }
            return crawlService;
        } catch (IOException e) {
            // Wraps deserialization failures from the builders, keeping the cause.
            throw new CrawlerWorkException(e);
        }
    }
}
