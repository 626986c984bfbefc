/*
 * Lets a crawl step return a parsed result, its raw text, or both as one final, unchanging value.
 */
package com.torrotro.agatha.crawlers.shared.components;

/**
 * Holds a parsed entity, the raw body, or both. Whichever was not supplied stays null.
 */
public class CrawledDataWrappedResponse<R> {

    private final R entity;
    private final String content;

    /**
     * With R bound to String, a one-argument call matches both this constructor and the String one
     * and does not compile; use the two-argument form.
     */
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

    /**
     * Both fields are null; only checking both getters tells this apart from a real answer.
     */
    public static <R> CrawledDataWrappedResponse<R> emptyResponse() {
        return new CrawledDataWrappedResponse<>(null, null);
    }

    public R getEntity() {
        return entity;
    }

    public String getContent() {
        return content;
    }
}
