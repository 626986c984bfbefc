/*
 * Fetches a URL through the crawler's HTTP client as a plain GET and wraps the result in
 * CrawledDataWrappedResponse. fetchEntity keeps only the object parsed by the crawler's mapper.
 * fetch keeps both the parsed object and the raw body. fetchContent keeps only the raw body and
 * does no parsing.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.components;

import com.torrotro.agatha.crawlers.AbstractHttpCrawler;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;

import java.io.IOException;
import java.net.URL;

import okhttp3.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseFetcher<C extends AbstractHttpCrawler> {

    private static final Logger logger = LoggerFactory.getLogger(ResponseFetcher.class);
    private final C crawler;

    public ResponseFetcher(final C crawler) {
        this.crawler = crawler;
    }

    private Request buildRequest(final URL url) {
        return new Request.Builder().url(url).build();
    }

    private String responseAsContent(final URL url) throws CrawlerWorkException {
        return crawler.getResponseBody(buildRequest(url));
    }

    private String content(final URL url) throws CrawlerWorkException {
        return responseAsContent(url);
    }

    private <R> R entity(final Class<R> clazz, final String content) throws IOException {
        return crawler.getMapper().readValue(content, clazz);
    }

    public <R> CrawledDataWrappedResponse<R> fetchEntity(final Class<R> clazz, final URL url) throws CrawlerWorkException {
        String content = null;
        // content starts as null and is set before parsing, so a parse failure logs the received
        // body. A failure inside getResponseBody is reported as CrawlerWorkException and skips
        // this log.
        try {
            content = content(url);
            return new CrawledDataWrappedResponse<>(entity(clazz, content));
        } catch (IOException e) {
            logger.error("Error occurred in fetchEntity for Url - {}, with Response - {}", url, content);
            throw new CrawlerWorkException(e);
        }
    }

    /**
     * This returns a raw type, so callers must cast the entity themselves. Use it when both the
     * parsed and the raw form are needed.
     */
    public <R> CrawledDataWrappedResponse fetch(final Class<R> clazz, final URL url) throws CrawlerWorkException {
        String content = null;
        try {
            content = content(url);
            return new CrawledDataWrappedResponse<R>(entity(clazz, content), content);
        } catch (IOException e) {
            logger.error("Error occurred in fetch for Url - {}, with Response - {}", url, content);
            throw new CrawlerWorkException(e);
        }
    }

    public CrawledDataWrappedResponse fetchContent(final URL url) throws CrawlerWorkException {
        return new CrawledDataWrappedResponse<>(content(url));
    }
}
