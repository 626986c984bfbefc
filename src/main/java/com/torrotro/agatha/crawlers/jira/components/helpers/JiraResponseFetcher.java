/*
 * Fetches a URL whose body is a JSON array and parses it into a list of entities. It puts that
 * list into a new response object and wraps the object together with the raw body text.
 */
package com.torrotro.agatha.crawlers.jira.components.helpers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.torrotro.agatha.crawlers.AbstractHttpCrawler;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.jira.models.dtos.Response;
import com.torrotro.agatha.crawlers.shared.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.shared.components.ResponseFetcher;
import com.torrotro.agatha.crawlers.shared.models.BaseEntity;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraResponseFetcher<C extends AbstractHttpCrawler> extends ResponseFetcher<C> {
    private static final Logger logger = LoggerFactory.getLogger(JiraResponseFetcher.class);

    public JiraResponseFetcher(C crawler) {
        super(crawler);
    }

    public <E extends BaseEntity, R extends Response<E>> CrawledDataWrappedResponse<R> wrappedListResponse(URL url, TypeReference<List<E>> reference, Class<R> rClass) throws CrawlerWorkException {
        String content = null;
        try {
            // If fetching throws, content stays null, and the error log below then shows null as
            // the response.
            content = responseAsContent(url);
            List<E> values = crawler.getMapper().readValue(content, reference);
            // The response class needs an accessible no-argument constructor; otherwise
            // newInstance fails, and that error is wrapped the same way as a parse error.
            R response = rClass.newInstance();
            response.setValues(values);
            // The raw body is kept next to the parsed values in the wrapper.
            return new CrawledDataWrappedResponse<>(response, content);
        } catch (IOException | InstantiationException | IllegalAccessException e) {
            logger.error("Error occurred in wrappedListResponse for Url - {}, with Response - {}", url, content);
            throw new CrawlerWorkException(e);
        }
    }
}
