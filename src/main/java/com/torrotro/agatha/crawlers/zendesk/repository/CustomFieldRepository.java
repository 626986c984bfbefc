/*
 * Saves converted custom-field records through the save path it inherits from BaseRepository,
 * bound to the crawler and to the data message given at construction.
 */
package com.torrotro.agatha.crawlers.zendesk.repository;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.shared.repository.BaseRepository;
import com.torrotro.agatha.crawlers.shared.transform.UMWrappedEntity;
import com.torrotro.agatha.crawlers.zendesk.ZendeskCrawler;
import com.torrotro.agatha.crawlers.zendesk.transform.models.CustomFieldUM;
import com.torrotro.impact.api.BaseCrawlerMessage;

public class CustomFieldRepository extends BaseRepository<ZendeskCrawler, CustomFieldUM> {

    public CustomFieldRepository(ZendeskCrawler crawler, BaseCrawlerMessage dataMessage) {
        super(crawler, dataMessage);
    }

    /**
     * Keys come from FieldsKeyValueCoordinatesGenerator, which also receives the crawler, unlike
     * TicketRepository; the inherited two-argument save does the write, and its boolean result is
     * returned as is.
     */
    @Override
    public boolean save(UMWrappedEntity<CustomFieldUM> umData) throws CrawlerWorkException {
        return save(umData, new FieldsKeyValueCoordinatesGenerator(umData, crawler));
    }
}
