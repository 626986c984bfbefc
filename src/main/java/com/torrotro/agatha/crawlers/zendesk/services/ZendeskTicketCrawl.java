/*
 * Builds the single-ticket URL from the base URL and ticketId, fetches the TicketResponse,
 * converts it to a Ticket and saves it through TicketRepository. Unlike the other Zendesk steps it
 * queues no further message, so each ticket's chain ends here. The fetched response goes back to
 * the base service as is.
 */
package com.torrotro.agatha.crawlers.zendesk.services;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.shared.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.shared.repository.KeyValueRepository;
import com.torrotro.agatha.crawlers.shared.transform.UMConverter;
import com.torrotro.agatha.crawlers.shared.transform.UMWrappedEntity;
import com.torrotro.agatha.crawlers.zendesk.ZendeskCrawler;
import com.torrotro.agatha.crawlers.zendesk.ZendeskUrlHelper;
import com.torrotro.agatha.crawlers.zendesk.messages.ZendeskTicketMessage;
import com.torrotro.agatha.crawlers.zendesk.models.dtos.TicketResponse;
import com.torrotro.agatha.crawlers.zendesk.repository.TicketRepository;
import com.torrotro.agatha.crawlers.zendesk.transform.converters.TicketConverter;
import com.torrotro.agatha.crawlers.zendesk.transform.models.Ticket;
import com.torrotro.impact.api.BaseCrawlerMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZendeskTicketCrawl extends ZendeskBaseCrawl<ZendeskTicketMessage, TicketResponse> {

    private static final Logger logger = LoggerFactory.getLogger(ZendeskTicketCrawl.class);

    /**
     * Converts the single-ticket response into a wrapped Ticket; ZendeskTicketsCrawl uses
     * TicketConverter.artifactId for the matching skip check.
     */
    private final UMConverter<Ticket, TicketResponse> converter = new TicketConverter("ZendeskPlugin", "v1", "TICKET", "v1");
    private final KeyValueRepository<Ticket> repository;

    public ZendeskTicketCrawl(ZendeskCrawler crawler, ZendeskTicketMessage message, BaseCrawlerMessage dataMessage) {
        super(crawler, message, dataMessage);
        repository = new TicketRepository(crawler, dataMessage);
    }

    @Override
    protected CrawledDataWrappedResponse<TicketResponse> processMessage() throws CrawlerWorkException {
        logger.debug("Process ZendeskTicketMessage for Ticket Id {}", message.getTicketId());

        // ticketId is set by ZendeskTicketsCrawl.ticketMessage; the page, limit and date carried
        // in the message are not used for this request.
        CrawledDataWrappedResponse<TicketResponse> response = responseFetcher.fetchEntity(TicketResponse.class, ZendeskUrlHelper.ticketUrl(message.getBaseUrl(), message.getTicketId()));

        handleResponse(response);

        return response;
    }

    /**
     * The boolean from save is discarded; only a thrown CrawlerWorkException reports a failure.
     */
    private void handleResponse(CrawledDataWrappedResponse<TicketResponse> response) throws CrawlerWorkException {
        UMWrappedEntity<Ticket> umWrappedEntity = converter.convert(response.getEntity());

        repository.save(umWrappedEntity);
    }


}
