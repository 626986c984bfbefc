package com.torrotro.agatha.crawlers.shared.transform;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;

/**
 * Converts a crawled entity into the wrapped record pushed to ingestion.
 */
public interface UMConverter<T, E> {

    UMWrappedEntity<T> convert(E entity) throws CrawlerWorkException;
}
