/*
 * Plain data holder for a converted commit, extending BaseUM. Setters return this for chaining,
 * except setAdditionalFields and the nested Other's setRaw and setChangedLines, which return void
 * and end a chain. Other groups the relations map and the raw source object.
 */
package com.torrotro.agatha.crawlers.bitbucket.transform.models;

import com.torrotro.agatha.crawlers.shared.models.BaseUM;

import java.util.Map;

public class CommitUM extends BaseUM {

    private String id;
    private String authorName;
    private String authorEmail;
    private String message;
    /**
     * Primitive, so it reads 0 until set; CommitConverter stores the commit date in epoch
     * milliseconds.
     */
    private long startMs;
    /**
     * CommitConverter fills the keys repository, sha, team and repo, all as strings.
     */
    private Map<String, String> urlParts;
    /**
     * Values are typed Object, so entries beyond strings can be stored here.
     */
    private Map<String, Object> additionalFields;
    private Other other;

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

    public Other getOther() {
        return other;
    }

    public CommitUM setOther(Other other) {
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
     * Holds data outside the main fields; CommitConverter sets raw to the source commit and
     * relations to its sha and scoped parent IDs.
     */
    public static class Other {
        private Map<String, Object> relations;
        private Object raw;
        /**
         * Primitive, so it reads 0 until something sets it.
         */
        private int changedLines;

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

        public int getChangedLines() {
            return changedLines;
        }

        public void setChangedLines(int changedLines) {
            this.changedLines = changedLines;
        }
    }
}
