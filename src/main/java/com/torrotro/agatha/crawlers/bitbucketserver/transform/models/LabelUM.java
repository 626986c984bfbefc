/*
 * Holds the fields of one label as a mutable bean whose setters mostly return this for chaining.
 * The nested Other holder carries a relations map and an untyped raw payload. Free-form extra
 * values go into the additionalFields map.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.transform.models;

import java.util.Map;

public class LabelUM {

    private String id;
    private String title;
    /**
     * Primitive long, so an unset start time reads as 0 rather than null.
     */
    private long startMs;
    private Map<String, String> urlParts;
    private LabelUM.Other other;
    /**
     * Both maps are stored by reference: the setters keep the caller's map, so later outside
     * changes show through the getters.
     */
    private Map<String, Object> additionalFields;

    public String getId() {
        return id;
    }

    public LabelUM setId(final String id) {
        this.id = id;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public LabelUM setTitle(final String title) {
        this.title = title;
        return this;
    }

    public long getStartMs() {
        return startMs;
    }

    public LabelUM setStartMs(final long startMs) {
        this.startMs = startMs;
        return this;
    }

    public Map<String, String> getUrlParts() {
        return urlParts;
    }

    public LabelUM setUrlParts(final Map<String, String> urlParts) {
        this.urlParts = urlParts;
        return this;
    }

    public LabelUM.Other getOther() {
        return other;
    }

    public LabelUM setOther(final LabelUM.Other other) {
        this.other = other;
        return this;
    }

    public Map<String, Object> getAdditionalFields() {
        return additionalFields;
    }

    /**
     * Returns void, so it cannot sit inside a chain of the other setters.
     */
    public void setAdditionalFields(final Map<String, Object> additionalFields) {
        this.additionalFields = additionalFields;
    }

    public static class Other {

        private Map<String, Object> relations;
        private Object raw;

        public Map<String, Object> getRelations() {
            return relations;
        }

        public LabelUM.Other setRelations(final Map<String, Object> relations) {
            this.relations = relations;
            return this;
        }

        public Object getRaw() {
            return raw;
        }

        /**
         * Returns void, so only setRelations can be chained on Other.
         */
        public void setRaw(final Object raw) {
            this.raw = raw;
        }
    }
}
