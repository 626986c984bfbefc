/*
 * Converts one issue into a wrapped list of tickets: TicketMapper expands the issue into one
 * ticket per extracted state, and convert wraps that list with the plugin and type identifiers
 * given at construction. It does not extend JiraUMConverter, so it keeps its own copies of those
 * identifiers and sets the record id and version itself. Extraction failures surface as
 * CrawlerWorkException.
 */
package com.torrotro.agatha.crawlers.jira.um.converters;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.jira.models.Issue;
import com.torrotro.agatha.crawlers.jira.um.models.Ticket;
import com.torrotro.agatha.crawlers.jira.um.models.TicketMapper;
import com.torrotro.agatha.crawlers.jira.utils.JiraUtils;
import com.torrotro.agatha.crawlers.shared.transform.UMConverter;
import com.torrotro.agatha.crawlers.shared.transform.UMWrappedEntity;
import com.torrotro.impact.api.DataSourceTypeEnum;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssueListConverter implements UMConverter<List<Ticket>, Issue> {

    private static final Logger logger = LoggerFactory.getLogger(IssueListConverter.class);
    private final TicketMapper ticketMapper;
    private final ObjectMapper mapper;
    private final String TYPE;
    private final String VERSION;
    private final String PLUGIN_ID;
    private final String PLUGIN_VERSION;
    private final DataSourceTypeEnum dataSourceType = DataSourceTypeEnum.TICKET;

    public IssueListConverter(String PLUGIN_ID, String PLUGIN_VERSION, String TYPE, String VERSION, String storyPointsField, ObjectMapper mapper) {
        this.TYPE = TYPE;
        this.VERSION = VERSION;
        this.PLUGIN_ID = PLUGIN_ID;
        this.PLUGIN_VERSION = PLUGIN_VERSION;
        this.mapper = mapper;
        // Built once per converter, so every issue is read with the same story-points field id.
        this.ticketMapper = new TicketMapper(storyPointsField);
    }

    @Override
    public UMWrappedEntity<List<Ticket>> convert(Issue entity) throws CrawlerWorkException {
        try {
            List<Ticket> tickets = ticketMapper.extractTickets(entity, mapper);

            // An empty list would leave no ticket to take the record id from, so it is treated as
            // a failure rather than wrapped.
            if (tickets.isEmpty()) {
                throw new CrawlerWorkException("No extracted tickets");
            }

            // The record's version is the issue's [updated] time, the version the issues crawl asks
            // ingestion about before queuing the issue.
            return new UMWrappedEntity<List<Ticket>>(PLUGIN_ID, PLUGIN_VERSION, TYPE, VERSION, tickets, dataSourceType)
                    .setId(tickets.get(0).getId())
                    .setVersion(JiraUtils.value(entity, "updated_1"))
                    .wrap();
        } catch (IOException e) {
            // IOException from extraction is logged with its stack trace and rethrown wrapped; the
            // empty-list CrawlerWorkException above is not caught here and propagates unchanged.
            logger.error("Cannot extract tickets", e);
            throw new CrawlerWorkException(e);
        }
    }
}
