/*
 * Carries one tag as a fluent bean whose setters return the same instance for chaining. Unlike a
 * commit it has no author, message or line count: just an id, a title, one timestamp, url parts,
 * additional fields and the nested Other holding relations and the source object.
 */
package com.torrotro.agatha.crawlers.github.transform.models;

import com.torrotro.agatha.crawlers.shared.models.BaseUM;

import java.util.Map;

/**
 * A tag, annotated or lightweight, as pushed to ingestion.
 */
public class LabelUM extends BaseUM {
    private String id;
    private String title;
    /**
     * Epoch milliseconds of the tag; as a primitive it reads 0 until set.
     */
    private long startMs;
    private Map<String, String> urlParts;
    private Map<String, Object> additionalFields;
    /**
     * Null until setOther is called.
     */
    private Other other;

    public String getId() {
        return id;
    }

    public LabelUM setId(String id) {
        this.id = id;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public LabelUM setTitle(String title) {
        this.title = title;
        return this;
    }

    public long getStartMs() {
        return startMs;
    }

    public LabelUM setStartMs(long startMs) {
        this.startMs = startMs;
        return this;
    }

    public Map<String, String> getUrlParts() {
        return urlParts;
    }

    public LabelUM setUrlParts(Map<String, String> urlParts) {
        this.urlParts = urlParts;
        return this;
    }

    public Map<String, Object> getAdditionalFields() {
        return additionalFields;
    }

    public LabelUM setAdditionalFields(Map<String, Object> additionalFields) {
        this.additionalFields = additionalFields;
        return this;
    }

    public Other getOther() {
        return other;
    }

    public LabelUM setOther(Other other) {
        this.other = other;
        return this;
    }

    /**
     * Kept apart from the top-level fields and built with its own chaining setters before being
     * attached through setOther.
     */
    public static class Other {
        private Map<String, Object> relations;
        /**
         * Object-typed, so whichever source model a converter passes can be held.
         */
        private Object raw;

        public Map<String, Object> getRelations() {
            return relations;
        }

        public Other setRelations(Map<String, Object> relations) {
            this.relations = relations;
            return this;
        }

        public Object getRaw() {
            return raw;
        }

        public Other setRaw(Object raw) {
            this.raw = raw;
            return this;
        }
    }
}
