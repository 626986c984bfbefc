/*
 * Fetches the ticket-fields definition for the site at the message's base URL, converts it to a
 * CustomFieldUM and saves it, then queues a ZendeskTicketsMessage to start the ticket listing. The
 * steps run in that order, so the tickets message is queued only after save has returned without
 * throwing. The fetched response goes back to the base service as is.
 */
package com.torrotro.agatha.crawlers.zendesk.services;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.shared.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.shared.repository.KeyValueRepository;
import com.torrotro.agatha.crawlers.shared.transform.UMConverter;
import com.torrotro.agatha.crawlers.shared.transform.UMWrappedEntity;
import com.torrotro.agatha.crawlers.zendesk.ZendeskCrawler;
import com.torrotro.agatha.crawlers.zendesk.ZendeskUrlHelper;
import com.torrotro.agatha.crawlers.zendesk.messages.ZendeskCustomFieldsMessage;
import com.torrotro.agatha.crawlers.zendesk.messages.ZendeskTicketsMessage;
import com.torrotro.agatha.crawlers.zendesk.models.dtos.CustomFieldResponse;
import com.torrotro.agatha.crawlers.zendesk.repository.CustomFieldRepository;
import com.torrotro.agatha.crawlers.zendesk.transform.converters.CustomFieldConverter;
import com.torrotro.agatha.crawlers.zendesk.transform.models.CustomFieldUM;
import com.torrotro.impact.api.BaseCrawlerMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZendeskCustomFieldsCrawl extends ZendeskBaseCrawl<ZendeskCustomFieldsMessage, CustomFieldResponse> {

    private static final Logger logger = LoggerFactory.getLogger(ZendeskCustomFieldsCrawl.class);

    /**
     * Turns the fields response into a wrapped CustomFieldUM; each crawl instance creates its own
     * converter.
     */
    private final UMConverter<CustomFieldUM, CustomFieldResponse> converter = new CustomFieldConverter("ZendeskPlugin", "v1", "FIELDS", "v1");
    private final KeyValueRepository<CustomFieldUM> repository;

    public ZendeskCustomFieldsCrawl(ZendeskCrawler crawler, ZendeskCustomFieldsMessage message, BaseCrawlerMessage dataMessage) {
        super(crawler, message, dataMessage);
        // The repository gets the same crawler and dataMessage as the base service.
        repository = new CustomFieldRepository(crawler, dataMessage);
    }

    @Override
    protected CrawledDataWrappedResponse<CustomFieldResponse> processMessage() throws CrawlerWorkException {
        logger.debug("Process ZendeskCustomFieldsMessage for URL {}.", message.getBaseUrl());

        // The URL comes from the base URL alone; the page, limit and date in the message play no
        // part in this request.
        CrawledDataWrappedResponse<CustomFieldResponse> response = responseFetcher.fetchEntity(CustomFieldResponse.class, ZendeskUrlHelper.ticketFieldsUrl(message.getBaseUrl()));

        handleResponse(response);

        return response;
    }

    /**
     * If saving throws, CrawlerWorkException propagates and no tickets message is queued.
     */
    private void handleResponse(CrawledDataWrappedResponse<CustomFieldResponse> response) throws CrawlerWorkException {
        saveCustomFields(response.getEntity());

        sendMessage(ZendeskTicketsMessage.class);
    }

    /**
     * The boolean returned by save is discarded, so only an exception stops the flow.
     */
    private void saveCustomFields(CustomFieldResponse entity) throws CrawlerWorkException {
        UMWrappedEntity<CustomFieldUM> umWrappedEntity = converter.convert(entity);
        repository.save(umWrappedEntity);
    }

}
