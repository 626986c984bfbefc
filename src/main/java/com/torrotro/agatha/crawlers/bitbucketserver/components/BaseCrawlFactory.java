/*
 * Gives crawl factories a shared helper that turns a generic crawler message into a specific
 * message class through the given Jackson mapper's convertValue.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.components;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.agatha.crawlers.AbstractCrawler;
import com.torrotro.impact.api.BaseCrawlerMessage;

public abstract class BaseCrawlFactory<C extends AbstractCrawler> implements CrawlFactory<C> {
    public <T> T deserialize(ObjectMapper mapper, BaseCrawlerMessage crawlerDataMessage, Class<T> clazz) {
        return mapper.convertValue(crawlerDataMessage, clazz);
    }
}
