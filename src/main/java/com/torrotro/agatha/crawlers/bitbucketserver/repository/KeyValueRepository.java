/*
 * Single-method contract for storing a wrapped entity; implementations here return the crawler's
 * decision to continue.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.repository;

import com.torrotro.agatha.crawlers.bitbucketserver.transform.models.UMWrappedEntity;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;

public interface KeyValueRepository<E> {
    boolean save(UMWrappedEntity<E> umData) throws CrawlerWorkException;
}
