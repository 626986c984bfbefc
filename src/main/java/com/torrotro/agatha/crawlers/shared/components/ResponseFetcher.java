/*
 * Fetches HTTP responses through a crawler: it builds a plain OkHttp GET request for a URL and
 * hands it to the crawler, which returns the body as text, as a Reader or as a response entity.
 * fetch chains the steps. It reads the body as text, parses that text into the requested class
 * with the crawler's ObjectMapper, and wraps the parsed object together with the raw text, so
 * callers keep the original content next to the result.
 */
package com.torrotro.agatha.crawlers.shared.components;

import com.torrotro.agatha.crawlers.AbstractHttpCrawler;
import com.torrotro.agatha.crawlers.ResponseEntity;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;

import okhttp3.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseFetcher<C extends AbstractHttpCrawler> {

    private static final Logger logger = LoggerFactory.getLogger(ResponseFetcher.class);

    protected final C crawler;

    public ResponseFetcher(C crawler) {
        this.crawler = crawler;
    }

    /**
     * Subclasses can override this to add headers or change the method; every request made by this
     * class is built here.
     */
    protected Request buildRequest(URL url) {
        return new Request.Builder().url(url).build();
    }

    public String responseAsContent(URL url) throws CrawlerWorkException {
        return crawler.getResponseBody(buildRequest(url));
    }

    private String content(URL url) throws CrawlerWorkException {
        return responseAsContent(url);
    }

    protected <R> R entity(Class<R> clazz, String content) throws IOException {
        return crawler.getMapper().readValue(content, clazz);
    }

    protected ResponseEntity responseAsEntity(URL url) throws CrawlerWorkException {
        return crawler.getResponseAsEntity(buildRequest(url));
    }

    /**
     * Delegates to fetch with no extra handling.
     */
    public <R> CrawledDataWrappedResponse<R> fetchEntity(Class<R> clazz, URL url) throws CrawlerWorkException {
        return fetch(clazz, url);
    }

    public <R> CrawledDataWrappedResponse<R> fetch(Class<R> clazz, URL url) throws CrawlerWorkException {
        // Declared before the try so that the catch can log the body that failed to parse.
        String content  = null;
        try {
            content = content(url);
            R entity = entity(clazz, content);
            return new CrawledDataWrappedResponse<>(entity, content);
        } catch (IOException e) {
            logger.error("Error occurred in fetch for Url - {}, with Response - {}", url, content);
            throw new CrawlerWorkException(e);
        }
    }

    /**
     * Wraps only the raw text, with no parsed entity, hence the Void type.
     */
    public CrawledDataWrappedResponse<Void> fetchContent(URL url) throws CrawlerWorkException {
        return new CrawledDataWrappedResponse<>(content(url));
    }

    public Reader responseAsStream(URL url) throws CrawlerWorkException {
        return crawler.getResponseBodyAsStream(buildRequest(url));
    }

}
