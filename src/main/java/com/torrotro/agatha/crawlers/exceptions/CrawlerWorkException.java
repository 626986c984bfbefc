package com.torrotro.agatha.crawlers.exceptions;

/**
 * A crawl step failed; the crawler turns it into a failed job result (retry or dead letter).
 */
public class CrawlerWorkException extends Exception {

    public CrawlerWorkException(String message) {
        super(message);
    }

    public CrawlerWorkException(Throwable cause) {
        super(cause);
    }

    public CrawlerWorkException(String message, Throwable cause) {
        super(message, cause);
    }
}
