package com.torrotro.agatha.crawlers.shared.components;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;

/**
 * One crawl step for one job message.
 */
public interface CrawlService {

    void execute() throws CrawlerWorkException;
}
