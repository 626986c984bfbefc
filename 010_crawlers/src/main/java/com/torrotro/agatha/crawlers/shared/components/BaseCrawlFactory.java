/*
 * Gives crawl factories a helper that turns the JSON carried by a data message into an object of
 * the requested class.
 */
package com.torrotro.agatha.crawlers.shared.components;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.agatha.crawlers.AbstractCrawler;
import com.torrotro.agatha.crawlers.messages.CrawlerDataMessage;

import java.io.IOException;

public abstract class BaseCrawlFactory<C extends AbstractCrawler> implements CrawlFactory<C> {

    public <T> T deserialize(ObjectMapper mapper, CrawlerDataMessage crawlerDataMessage, Class<T> clazz) throws IOException {
        // Reads the JSON string in the message's data value with Jackson; malformed JSON or a type
        // mismatch surfaces as an IOException.
        return mapper.readValue(crawlerDataMessage.getDataValue().getValue(), clazz);
    }
}
