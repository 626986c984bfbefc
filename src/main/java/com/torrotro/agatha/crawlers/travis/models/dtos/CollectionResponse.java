/*
 * Jackson fills the pagination block from the "@pagination" key of a Travis listing page, and
 * hasNext decides from that block alone whether a further page exists.
 */
package com.torrotro.agatha.crawlers.travis.models.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.torrotro.agatha.crawlers.shared.models.PaginatedResponse;

/**
 * A Travis listing page; its "@pagination.next" link, null on the last page, drives the paging.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class CollectionResponse extends PaginatedResponse {

    @JsonProperty("@pagination")
    private Pagination pagination;

    public boolean hasNext() {
        // Any missing link in the chain means no further page: no block, no next entry, or a next
        // entry without "@href".
        return pagination != null && pagination.getNext() != null && pagination.getNext().getHref() != null;
    }

    public Pagination getPagination() {
        return pagination;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Pagination {
        /**
         * Read from the "next" key, the name given by its getter.
         */
        private Page next;

        public Page getNext() {
            return next;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Page {
        @JsonProperty("@href")
        private String href;

        public String getHref() {
            return href;
        }
    }
}
