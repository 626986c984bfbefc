/*
 * Plain data holder for a converted tag or label, which unlike CommitUM does not extend BaseUM.
 * Setters return this for chaining, apart from setAdditionalFields and Other.setRaw, which return
 * void.
 */
package com.torrotro.agatha.crawlers.bitbucket.transform.models;

import java.util.Map;

public class LabelUM {

    private String id;
    private String title;
    /**
     * Primitive, so it reads 0 until an aggregator or caller sets it.
     */
    private long startMs;
    /**
     * Values are strings only, whereas additionalFields accepts any Object.
     */
    private Map<String, String> urlParts;
    private Other other;
    private Map<String, Object> additionalFields;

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

    public Other getOther() {
        return other;
    }

    public LabelUM setOther(Other other) {
        this.other = other;
        return this;
    }

    public Map<String, Object> getAdditionalFields() {
        return additionalFields;
    }

    public void setAdditionalFields(Map<String, Object> additionalFields) {
        this.additionalFields = additionalFields;
    }

    /**
     * Mirrors CommitUM.Other without changedLines: a relations map plus the raw source object,
     * typed Object so any source model fits.
     */
    public static class Other {
        private Map<String, Object> relations;
        private Object raw;

        public Other() {
        }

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

        public void setRaw(Object raw) {
            this.raw = raw;
        }
    }
}
