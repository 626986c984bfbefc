/*
 * Fetches nothing: it only queues a ZendeskCustomFieldsMessage derived from the incoming job
 * message and returns an empty response.
 */
package com.torrotro.agatha.crawlers.zendesk.services;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.shared.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.zendesk.ZendeskCrawler;
import com.torrotro.agatha.crawlers.zendesk.messages.ZendeskCustomFieldsMessage;
import com.torrotro.agatha.crawlers.zendesk.messages.ZendeskJobMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZendeskJobCrawl extends ZendeskBaseCrawl<ZendeskJobMessage, Void> {

    private static final Logger logger = LoggerFactory.getLogger(ZendeskJobCrawl.class);

    public ZendeskJobCrawl(ZendeskCrawler crawler, ZendeskJobMessage message) {
        // No data message is passed to the base service at this step.
        super(crawler, message, null);
    }

    @Override
    protected CrawledDataWrappedResponse<Void> processMessage() throws CrawlerWorkException {
        logger.debug("Process ZendeskJobMessage for Url {}.", message.getBaseUrl());

        sendMessage(ZendeskCustomFieldsMessage.class);

        // Nothing was fetched, so the base service gets an empty response in place of a fetched
        // one.
        return CrawledDataWrappedResponse.emptyResponse();
    }
}
