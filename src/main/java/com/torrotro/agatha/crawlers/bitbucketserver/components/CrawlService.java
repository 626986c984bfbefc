/*
 * Contract for a resolved crawl: execute runs it, failing with CrawlerWorkException.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.components;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;

public interface CrawlService {
    void execute() throws CrawlerWorkException;
}
