/*
 * Pairs a parsed response entity with its raw text body, either of which may be null. It also
 * offers paging checks for Response-typed entities.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.components;

import com.torrotro.agatha.crawlers.bitbucketserver.models.BaseEntity;
import com.torrotro.agatha.crawlers.bitbucketserver.models.dtos.Response;

public class CrawledDataWrappedResponse<R> {

    private final R entity;
    private final String content;

    public CrawledDataWrappedResponse(final R entity) {
        this(entity, null);
    }

    public CrawledDataWrappedResponse(final String content) {
        this(null, content);
    }

    public CrawledDataWrappedResponse(final R entity, final String content) {
        this.entity = entity;
        this.content = content;
    }

    public R getEntity() {
        return entity;
    }

    public String getContent() {
        return content;
    }

    /**
     * Requires a non-null response and entity; call isEmpty first, because a null response or
     * entity throws NullPointerException here.
     */
    public static <T extends Response<? extends BaseEntity>> boolean isLastPage(final CrawledDataWrappedResponse<T> response) {
        return response.getEntity().isLastPage();
    }

    /**
     * A null response, null entity, null value list or empty list all count as empty, so a wrapper
     * holding only content is also empty.
     */
    public static <T extends Response<? extends BaseEntity>> boolean isEmpty(final CrawledDataWrappedResponse<T> response) {
        return response == null
                || response.getEntity() == null
                || response.getEntity().getValues() == null
                || response.getEntity().getValues().isEmpty();
    }
}
