package com.torrotro.agatha.crawlers.shared.services;

/**
 * Marks a crawl step whose listing answer may have a next page to queue.
 */
public interface Paginated {
}
