/*
 * Defines what integration tests need from a crawler under test: a bounded run, an optional
 * retry-queue hook (no-op by default), its JSON mapper, and shutdown.
 */
package com.torrotro.agatha.crawlers.integration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;

public interface CrawlerMock {
    /**
     * Runs the crawler in limited mode.
     */
    void runLimited(final int jobs, final int iterations, final int failures) throws CrawlerWorkException;

    default void mockRetryQueueDelayedUntil(){};

    ObjectMapper getMapper();

    void shutdown();
}
