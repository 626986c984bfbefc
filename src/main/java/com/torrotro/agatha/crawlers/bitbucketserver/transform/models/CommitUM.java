/*
 * Holds the fields of one commit as a mutable bean whose setters mostly return this, so a commit
 * can be built in one chained expression. Extra details sit in the nested Other holder: a
 * relations map, an untyped raw payload and a changed-line count. Free-form extra values go into
 * the additionalFields map.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.transform.models;

import java.util.Map;

public class CommitUM {

    private String id;
    private String authorName;
    private String authorEmail;
    private String message;
    /**
     * Primitive long, so a commit whose start time is never set reports 0 rather than null.
     */
    private long startMs;
    /**
     * The map setters keep the caller's map reference, so later changes the caller makes to that
     * map show through the getters.
     */
    private Map<String, String> urlParts;
    private Map<String, Object> additionalFields;
    private CommitUM.Other other;

    public String getId() {
        return id;
    }

    public CommitUM setId(String id) {
        this.id = id;
        return this;
    }

    public String getAuthorName() {
        return authorName;
    }

    public CommitUM setAuthorName(String authorName) {
        this.authorName = authorName;
        return this;
    }

    public String getAuthorEmail() {
        return authorEmail;
    }

    public CommitUM setAuthorEmail(String authorEmail) {
        this.authorEmail = authorEmail;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public CommitUM setMessage(String message) {
        this.message = message;
        return this;
    }

    public long getStartMs() {
        return startMs;
    }

    public CommitUM setStartMs(long startMs) {
        this.startMs = startMs;
        return this;
    }

    public Map<String, String> getUrlParts() {
        return urlParts;
    }

    public CommitUM setUrlParts(Map<String, String> urlParts) {
        this.urlParts = urlParts;
        return this;
    }

    public CommitUM.Other getOther() {
        return other;
    }

    public CommitUM setOther(CommitUM.Other other) {
        this.other = other;
        return this;
    }

    public Map<String, Object> getAdditionalFields() {
        return additionalFields;
    }

    /**
     * Returns void, unlike the other setters here, so it ends a chain and must be called as a
     * separate statement.
     */
    public void setAdditionalFields(final Map<String, Object> additionalFields) {
        this.additionalFields = additionalFields;
    }

    /**
     * Within Other, only setRelations returns the holder; setRaw and setChangedLines return void
     * and cannot be chained.
     */
    public static class Other {

        private Map<String, Object> relations;
        private Object raw;
        /**
         * Primitive int, so an unset count reads as 0, the same as a commit that really changed no
         * lines.
         */
        private int changedLines;

        public Map<String, Object> getRelations() {
            return relations;
        }

        public CommitUM.Other setRelations(final Map<String, Object> relations) {
            this.relations = relations;
            return this;
        }

        public Object getRaw() {
            return raw;
        }

        public void setRaw(Object raw) {
            this.raw = raw;
        }

        public int getChangedLines() {
            return changedLines;
        }

        public void setChangedLines(int changedLines) {
            this.changedLines = changedLines;
        }
    }
}
