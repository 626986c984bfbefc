/*
 * Carries one pull request as a fluent bean whose setters return the same instance, built in one
 * chain by PullRequestConverter. Top-level fields hold identity, title, state and the time span;
 * the nested Other holds relations to commits, counts, people, the description and the source
 * object.
 */
package com.torrotro.agatha.crawlers.github.transform.models;

import com.torrotro.agatha.crawlers.shared.models.BaseUM;

import java.util.Map;

/**
 * A pull request with the shas of its commits, as pushed to ingestion.
 */
public class PullRequestUM extends BaseUM {
    private String id;
    private String title;
    /**
     * The state text is copied from the source as is, not mapped to a fixed set.
     */
    private String state;
    /**
     * Filled from the creation time in epoch milliseconds; reads 0 until set.
     */
    private long startMs;
    /**
     * Filled from the last update time, not a merge or close time, so an open pull request also
     * has one.
     */
    private long finishMs;
    private Map<String, String> urlParts;
    private Map<String, Object> additionalFields;
    private Other other;

    public String getId() {
        return id;
    }

    public PullRequestUM setId(String id) {
        this.id = id;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public PullRequestUM setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getState() {
        return state;
    }

    public PullRequestUM setState(String state) {
        this.state = state;
        return this;
    }

    public long getStartMs() {
        return startMs;
    }

    public PullRequestUM setStartMs(long startMs) {
        this.startMs = startMs;
        return this;
    }

    public long getFinishMs() {
        return finishMs;
    }

    public PullRequestUM setFinishMs(long finishMs) {
        this.finishMs = finishMs;
        return this;
    }

    public Map<String, String> getUrlParts() {
        return urlParts;
    }

    public PullRequestUM setUrlParts(Map<String, String> urlParts) {
        this.urlParts = urlParts;
        return this;
    }

    public Map<String, Object> getAdditionalFields() {
        return additionalFields;
    }

    public PullRequestUM setAdditionalFields(Map<String, Object> additionalFields) {
        this.additionalFields = additionalFields;
        return this;
    }

    public Other getOther() {
        return other;
    }

    public PullRequestUM setOther(Other other) {
        this.other = other;
        return this;
    }

    public static class Other {
        /**
         * The converter puts three keys: "commits" as a map {"to": [ids]}, and "lastCommitId" and
         * "mergeCommitId" as single ids, with "lastCommitId" null when there is no head.
         */
        private Map<String, Object> relations;
        /**
         * The number of commit shas on the source, so it matches the length of the commits
         * relation list.
         */
        private int commits;
        /**
         * Issue comments plus review comments, e.g. 4 and 3 give 7.
         */
        private int comments;
        private String description;
        /**
         * Login of the author, or null when the source has no user.
         */
        private String createdBy;
        /**
         * Login of the merging user, or null when the source names none.
         */
        private String mergedBy;
        private int changedFiles;
        /**
         * Additions plus deletions, so 10 added and 4 removed lines count 14.
         */
        private int changedLines;
        /**
         * The source pull request object as given to the converter.
         */
        private Object raw;

        public Map<String, Object> getRelations() {
            return relations;
        }

        public Other setRelations(Map<String, Object> relations) {
            this.relations = relations;
            return this;
        }

        public int getCommits() {
            return commits;
        }

        public Other setCommits(int commits) {
            this.commits = commits;
            return this;
        }

        public int getComments() {
            return comments;
        }

        public Other setComments(int comments) {
            this.comments = comments;
            return this;
        }

        public String getDescription() {
            return description;
        }

        public Other setDescription(String description) {
            this.description = description;
            return this;
        }

        public String getCreatedBy() {
            return createdBy;
        }

        public Other setCreatedBy(String createdBy) {
            this.createdBy = createdBy;
            return this;
        }

        public String getMergedBy() {
            return mergedBy;
        }

        public Other setMergedBy(String mergedBy) {
            this.mergedBy = mergedBy;
            return this;
        }

        public int getChangedFiles() {
            return changedFiles;
        }

        public Other setChangedFiles(int changedFiles) {
            this.changedFiles = changedFiles;
            return this;
        }

        public int getChangedLines() {
            return changedLines;
        }

        public Other setChangedLines(int changedLines) {
            this.changedLines = changedLines;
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
