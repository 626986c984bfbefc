package com.torrotro.agatha.crawlers.shared.repository;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.shared.transform.UMWrappedEntity;

public interface KeyValueRepository<E> {

    /**
     * Pushes the record; true when ingestion did not know it yet.
     */
    boolean save(UMWrappedEntity<E> umData) throws CrawlerWorkException;
}
