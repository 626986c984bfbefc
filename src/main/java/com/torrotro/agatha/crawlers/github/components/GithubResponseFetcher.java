/*
 * Fetches one page of a GitHub list endpoint with the v3 JSON Accept header. The body is read as a
 * string and deserialized with the crawler's mapper into a list. The list goes into a
 * CollectionResponse whose has-next flag comes from the Link header, and the result is wrapped for
 * the crawler.
 */
package com.torrotro.agatha.crawlers.github.components;

import com.fasterxml.jackson.core.type.TypeReference;
import com.torrotro.agatha.crawlers.ResponseEntity;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.github.GithubCrawler;
import com.torrotro.agatha.crawlers.github.models.dtos.CollectionResponse;
import com.torrotro.agatha.crawlers.shared.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.shared.components.ResponseFetcher;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import okhttp3.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GithubResponseFetcher extends ResponseFetcher<GithubCrawler> {

    private final static Logger logger = LoggerFactory.getLogger(GithubResponseFetcher.class);

    private final GithubResponseEnricher responseEnricher;

    public GithubResponseFetcher(GithubCrawler crawler) {
        super(crawler);
        responseEnricher = new GithubResponseEnricher();
    }

    protected Request buildRequest(URL url) {
        return new Request.Builder()
                .url(url)
                .addHeader("Accept", "application/vnd.github.v3+json")
                .build();
    }

    public <R> CrawledDataWrappedResponse fetchEntities(TypeReference<List<R>> listTypeReference, URL url) throws CrawlerWorkException {
        // This is declared outside the try so that the catch can log the body when parsing fails.
        // It stays null if the fetch itself threw.
        String content = null;
        try {
            ResponseEntity responseEntity = responseAsEntity(url);
            content = responseEntity.asString();
            // The TypeReference keeps the element type R at runtime, so Jackson builds R instances
            // instead of generic maps.
            List<R> results = crawler.getMapper().readValue(content, listTypeReference);
            CollectionResponse collectionResponse = new CollectionResponse(results);
            responseEnricher.enrichResponseWithPagination(collectionResponse, responseEntity.getHeaders());
            return new CrawledDataWrappedResponse<>(collectionResponse);
        } catch (IOException e) {
            // Any IOException, from the fetch or from parsing, is logged with the URL and rethrown
            // as a CrawlerWorkException.
            logger.error("Error occurred in fetchEntities for Url - {}, with Response - {}", url, content);
            throw new CrawlerWorkException(e);
        }
    }
}
