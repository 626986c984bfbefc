package com.torrotro.agatha.crawlers.exceptions;

/**
 * The remote service asked to slow down (rate limit): the job is to be re-queued, not failed.
 */
public class CrawlerDelayWorkException extends CrawlerWorkException {

    public CrawlerDelayWorkException(Throwable cause) {
        super(cause);
    }
}
