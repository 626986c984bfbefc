/*
 * Saves converted ticket records through the save path it inherits from BaseRepository, bound to
 * the crawler and the data message it was given.
 */
package com.torrotro.agatha.crawlers.zendesk.repository;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.shared.repository.BaseRepository;
import com.torrotro.agatha.crawlers.shared.transform.UMWrappedEntity;
import com.torrotro.agatha.crawlers.zendesk.ZendeskCrawler;
import com.torrotro.agatha.crawlers.zendesk.transform.models.Ticket;
import com.torrotro.impact.api.BaseCrawlerMessage;

public class TicketRepository extends BaseRepository<ZendeskCrawler, Ticket> {

    public TicketRepository(ZendeskCrawler crawler, BaseCrawlerMessage dataMessage) {
        super(crawler, dataMessage);
    }

    /**
     * Key coordinates come from DefaultKeyValueCoordinatesGenerator, built from the wrapped entity
     * alone; the boolean from the inherited save is passed through.
     */
    @Override
    public boolean save(UMWrappedEntity<Ticket> umData) throws CrawlerWorkException {
        return save(umData, new DefaultKeyValueCoordinatesGenerator(umData));
    }
}
