/*
 * Generic page of results built from a list, extending PaginatedResponse with a hasNext flag that
 * callers set after construction. Setters return this so building the page and setting the flag
 * can be chained.
 */
package com.torrotro.agatha.crawlers.github.models.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.torrotro.agatha.crawlers.shared.models.PaginatedResponse;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CollectionResponse<R> extends PaginatedResponse {
    private List<R> results;
    private boolean hasNext;

    public CollectionResponse(List<R> results) {
        this.results = results;
    }

    public CollectionResponse setHasNext(final boolean hasNext) {
        this.hasNext = hasNext;
        return this;
    }

    /**
     * isHasNext and hasNext return the same flag, which stays false until setHasNext is called.
     */
    public boolean isHasNext() {
        return hasNext;
    }

    public boolean hasNext() {
        return hasNext;
    }

    public List<R> getResults() {
        return results;
    }

    public CollectionResponse<R> setResults(final List<R> results) {
        this.results = results;
        return this;
    }

}
