/*
 * Supplies crawl factories with one shared helper that turns an incoming crawler message into a
 * typed object through Jackson.
 */
package com.torrotro.agatha.crawlers.shared.components;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.agatha.crawlers.AbstractCrawler;
import com.torrotro.impact.api.BaseCrawlerMessage;

import java.io.IOException;

public abstract class BaseCrawlFactory<C extends AbstractCrawler>
        implements CrawlFactory<C> {

    /**
     * convertValue maps the message object straight onto clazz, so no JSON text is written or
     * parsed here.
     */
    public <T> T deserialize(ObjectMapper mapper, BaseCrawlerMessage crawlerDataMessage, Class<T> clazz) throws IOException {
        return mapper.convertValue(crawlerDataMessage, clazz);
    }
}
