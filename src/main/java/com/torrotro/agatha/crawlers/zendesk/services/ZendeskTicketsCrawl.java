/*
 * Lists tickets from a Zendesk site one page at a time and queues one ZendeskTicketMessage for
 * each ticket that is not yet stored. Each run fetches a page, queues the per-ticket messages
 * while counting tickets skipped as already crawled, and, when the reported count exceeds the
 * limit, queues a follow-up ZendeskTicketsMessage. Without a lastUpdatedDate the follow-up either
 * narrows the listing by date or widens the limit; with one, it moves on a page. Each follow-up is
 * derived from the current message through the crawler.
 */
package com.torrotro.agatha.crawlers.zendesk.services;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.shared.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.zendesk.ZendeskCrawler;
import com.torrotro.agatha.crawlers.zendesk.ZendeskUrlHelper;
import com.torrotro.agatha.crawlers.zendesk.ZendeskUtil;
import com.torrotro.agatha.crawlers.zendesk.components.ZendeskConstants;
import com.torrotro.agatha.crawlers.zendesk.messages.ZendeskTicketMessage;
import com.torrotro.agatha.crawlers.zendesk.messages.ZendeskTicketsMessage;
import com.torrotro.agatha.crawlers.zendesk.models.ZendeskBaseEntity;
import com.torrotro.agatha.crawlers.zendesk.models.ZendeskTicket;
import com.torrotro.agatha.crawlers.zendesk.models.dtos.TicketsResponse;
import com.torrotro.agatha.crawlers.zendesk.transform.converters.TicketConverter;
import com.torrotro.impact.api.BaseCrawlerMessage;
import com.torrotro.impact.api.DataSourceTypeEnum;

import java.net.URL;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZendeskTicketsCrawl extends ZendeskBaseCrawl<ZendeskTicketsMessage, TicketsResponse> {

    private static final Logger logger = LoggerFactory.getLogger(ZendeskTicketsCrawl.class);

    public ZendeskTicketsCrawl(ZendeskCrawler crawler, ZendeskTicketsMessage message, BaseCrawlerMessage dataMessage) {
        super(crawler, message, dataMessage);
    }

    @Override
    protected CrawledDataWrappedResponse<TicketsResponse> processMessage() throws CrawlerWorkException {
        logger.debug("Process ZendeskTicketsMessage for url {} , page - {}, limit - {}, lastUpdatedDate - {}", message.getBaseUrl(), message.getPage(), message.getLimit(), message.getLastUpdatedDate());

        // validDate is an inherited field that ZendeskUtil.crawlDateFrom turns into a lower date
        // bound; page, limit and lastUpdatedDate also shape the query.
        URL ticketsUrl = ZendeskUrlHelper.ticketsUrl(message.getBaseUrl(),
                message.getPage(), message.getLimit(), ZendeskUtil.crawlDateFrom(validDate), message.getLastUpdatedDate());

        CrawledDataWrappedResponse<TicketsResponse> response = responseFetcher.fetchEntity(TicketsResponse.class, ticketsUrl);

        handleReponse(response);

        return response;
    }

    private void handleReponse(CrawledDataWrappedResponse<TicketsResponse> response) throws CrawlerWorkException {
        TicketsResponse ticketsResponse = response.getEntity();

        // An empty response ends this branch: no ticket message or follow-up message is queued.
        if (ticketsResponse.isEmpty()) {
            logger.debug("No records found for lastUpdatedDate - {} with limit - {}, page - {}", message.getLastUpdatedDate(), message.getLimit(), message.getPage());
            return;
        }

        // Counts the tickets skipped because the crawler reports that version already handled;
        // handleNextMessage uses the count to stop incremental paging.
        int matchedVersions = 0;

        List<ZendeskTicket> result = ticketsResponse.getResults();

        for (ZendeskTicket entity : result) {
            matchedVersions += sendTicketMessage(entity);
        }

        // When the reported count is at most the limit, nothing more is requested; for example,
        // count 80 with limit 100 stops here.
        if (isCountLessThanLimit(ticketsResponse)) return;

        handleNextMessage(ticketsResponse, matchedVersions);
    }

    /**
     * Returns 1 for a skipped ticket and 0 for a queued one, so the loop's sum is the number
     * skipped; reflective construction failures become CrawlerWorkException.
     */
    private int sendTicketMessage(ZendeskTicket entity) throws CrawlerWorkException {
        try {
            if (entityAlreadyCrawled(entity)) return 1;
            crawler.sendCrawlerTaskMessage(createDataMessage(ZendeskTicketMessage.class.getSimpleName(), ticketMessage(entity)));
        } catch (IllegalAccessException | InstantiationException e) {
            throw new CrawlerWorkException(e);
        }

        return 0;
    }

    /**
     * The version key is updatedAt as a long, rendered as a string, paired with the artifact id
     * that TicketConverter derives from the ticket id; false from decideToContinueBeforeCrawling
     * means skip.
     */
    private boolean entityAlreadyCrawled(ZendeskTicket entity) throws CrawlerWorkException {
        return !crawler.decideToContinueBeforeCrawling(dataMessage, ZendeskUtil.dateAsLong(entity.getUpdatedAt()) + "", TicketConverter.artifactId(entity.getId()), DataSourceTypeEnum.TICKET);
    }

    private ZendeskTicketMessage ticketMessage(ZendeskTicket entity) throws InstantiationException, IllegalAccessException {
        return crawler.generateNewMessage(ZendeskTicketMessage.class, message).setTicketId(entity.getId());
    }

    private boolean isCountLessThanLimit(TicketsResponse response) {
        return response.getCount() <= message.getLimit();
    }

    private void handleNextMessage(TicketsResponse response, int matchedVersions) throws CrawlerWorkException {
        // With no date filter yet, this does not move to the next page: it restarts at page 1,
        // either filtered by a date taken from this page or, when no such date exists, with a
        // larger limit.
        if ((message.getLastUpdatedDate() == null || message.getLastUpdatedDate().isEmpty())) {
            String updatedGreaterThan = lastUpdatedDate(response);

            if (updatedGreaterThan.isEmpty()) {
                sendMessageWithGreaterMaxLimit(message);
            } else {
                sendMessageWithLastUpdatedDate(updatedGreaterThan);
            }
        } else {
            // On the first page of a dated pass the skip count is ignored, so a full first page
            // always asks for page 2.
            if (message.getPage() == 1) {
                matchedVersions = 0;
            }

            int size = response.getResults().size();

            // Moves on only when this page was full and either the crawl is not incremental or
            // some ticket on it was new; e.g. on page 2 of an incremental crawl with limit 100 and
            // 100 results, 100 skipped stops here and 99 skipped continues.
            if (message.getLimit() == size && (!message.getMetadata().isIncremental() || matchedVersions < size)) {
                sendNextPageMessage(message, response);
            }
        }
    }

    /**
     * Returns the second-smallest distinct updatedAt on the page, or an empty string when there
     * are fewer than two distinct values. The values are sorted as strings, so order follows their
     * text; e.g. A, C, A, B gives [A, B, C] and returns B.
     */
    private String lastUpdatedDate(TicketsResponse response) {
        List<ZendeskTicket> result = response.getResults();

        List<String> values = result.stream().map(ZendeskBaseEntity::getUpdatedAt).distinct()
                .sorted().collect(Collectors.toList());

        if (values.size() < 2) return "";

        logger.debug("Last Updated date for message - {}, lastUpdatedDate - {} ", message.getClass().getSimpleName(), values.get(1));
        return values.get(1);
    }

    /**
     * Keeps the current date filter and adds one to the page number; e.g. page 3 becomes 4.
     */
    private void sendNextPageMessage(ZendeskTicketsMessage message, TicketsResponse response) throws CrawlerWorkException {
        ZendeskTicketsMessage newMessage = newTicketsMessage();
        newMessage.setPage(message.getPage() + 1).setLastUpdatedDate(message.getLastUpdatedDate());

        logger.debug("Send Next Page message with page - {}, lastUpdatedDate - {}  ", newMessage.getPage(), newMessage.getLastUpdatedDate());
        crawler.sendCrawlerTaskMessage(newDataMessage(newMessage));
    }

    /**
     * Starts the date-filtered pass at page 1, with the chosen updatedAt as the filter.
     */
    private void sendMessageWithLastUpdatedDate(String updatedGreaterThan) throws CrawlerWorkException {
        ZendeskTicketsMessage newMessage = newTicketsMessage();
        newMessage.setPage(1).setLastUpdatedDate(updatedGreaterThan);

        logger.debug("Send Message with lastupdateddate - {} ", updatedGreaterThan);
        crawler.sendCrawlerTaskMessage(newDataMessage(newMessage));
    }

    /**
     * Used when the page has fewer than two distinct updatedAt values, so no filter date can be
     * picked from it; restarts at page 1 with the limit raised by NEXT_INCREMENT.
     */
    private void sendMessageWithGreaterMaxLimit(ZendeskTicketsMessage message) throws CrawlerWorkException {
        ZendeskTicketsMessage newMessage = newTicketsMessage();
        newMessage.setPage(1).setLimit(message.getLimit() + ZendeskConstants.NEXT_INCREMENT);

        logger.debug("Send message with greater max limit with limit - {} ", newMessage.getLimit());
        crawler.sendCrawlerTaskMessage(newDataMessage(newMessage));
    }

    private BaseCrawlerMessage newDataMessage(ZendeskTicketsMessage newMessage) {
        return createDataMessage(newMessage.getClass().getSimpleName(), newMessage);
    }

    /**
     * Has the crawler derive the follow-up from the current message; reflective construction
     * failures are wrapped in CrawlerWorkException.
     */
    private ZendeskTicketsMessage newTicketsMessage() throws CrawlerWorkException {
        try {
            return crawler.generateNewMessage(ZendeskTicketsMessage.class, message);
        } catch (IllegalAccessException | InstantiationException e) {
            throw new CrawlerWorkException(e);
        }
    }

}
