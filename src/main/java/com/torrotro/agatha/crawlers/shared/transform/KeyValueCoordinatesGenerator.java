package com.torrotro.agatha.crawlers.shared.transform;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;

/**
 * The artefact id and version a record is stored under in ingestion.
 */
public interface KeyValueCoordinatesGenerator {

    String artifactId();

    String version() throws CrawlerWorkException;
}
