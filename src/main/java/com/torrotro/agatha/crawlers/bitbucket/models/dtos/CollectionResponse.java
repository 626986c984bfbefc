/*
 * Holds one page of a paged Bitbucket listing: the items in values, plus the next-page link and
 * the page counters. Unknown JSON fields are ignored. Subclasses only fix the item type. Crawlers
 * check hasNext to see whether another page exists, and every setter returns this so calls can be
 * chained.
 */
package com.torrotro.agatha.crawlers.bitbucket.models.dtos;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.torrotro.agatha.crawlers.shared.models.PaginatedResponse;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class CollectionResponse<T> extends PaginatedResponse {

    /**
     * Link to the following page; null means this is the last page.
     */
    private String next;

    private List<T> values;

    private int pagelen;

    private int page;

    private int size;

    public boolean hasNext() {
        return null != next;
    }

    public String getNext() {
        return next;
    }

    public CollectionResponse<T> setNext(String next) {
        this.next = next;
        return this;
    }

    public List<T> getValues() {
        return values;
    }

    public CollectionResponse<T> setValues(List<T> values) {
        this.values = values;
        return this;
    }

    public int getPagelen() {
        return pagelen;
    }

    public CollectionResponse<T> setPagelen(int pagelen) {
        this.pagelen = pagelen;
        return this;
    }

    public int getPage() {
        return page;
    }

    public CollectionResponse<T> setPage(int page) {
        this.page = page;
        return this;
    }

    public int getSize() {
        return size;
    }

    public CollectionResponse<T> setSize(int size) {
        this.size = size;
        return this;
    }

    /**
     * Left out of JSON output; values must be non-null and non-empty, otherwise the list access
     * throws.
     */
    @JsonIgnore
    public T getLastValue() {
        return values.get(values.size() - 1);
    }
}
