/*
 * Jackson model of a commit as the GitHub API returns it. The outer object holds the sha, the
 * parents, the change totals and the per-file changes. The nested CommitInfo holds the git-level
 * author, committer, message and tree. Each class shown skips unknown JSON properties, so extra
 * API fields do not break parsing. Fields absent from the JSON stay null or 0.
 */
package com.torrotro.agatha.crawlers.github.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Commit extends GithubBaseEntity {
    private String sha;
    /**
     * Named commit to match the JSON key, so getCommit().getMessage() reaches the commit message.
     */
    private CommitInfo commit;
    /**
     * Each parent is parsed into a Sha, keeping its sha and url. A root commit has an empty list
     * and a merge commit has two or more entries.
     */
    private List<Sha> parents;
    /**
     * Null when the JSON carries no stats object, so check it before reading the totals.
     */
    private Stats stats;
    /**
     * One entry per changed file. Null when the JSON has no files array.
     */
    private List<FileInfo> files;

    public String getSha() {
        return sha;
    }

    /**
     * Returns this so calls can be chained; every setter in these models follows the same pattern.
     */
    public Commit setSha(String sha) {
        this.sha = sha;
        return this;
    }

    public CommitInfo getCommit() {
        return commit;
    }

    public Commit setCommit(CommitInfo commit) {
        this.commit = commit;
        return this;
    }

    public List<Sha> getParents() {
        return parents;
    }

    public Commit setParents(List<Sha> parents) {
        this.parents = parents;
        return this;
    }

    public Stats getStats() {
        return stats;
    }

    public Commit setStats(Stats stats) {
        this.stats = stats;
        return this;
    }

    public List<FileInfo> getFiles() {
        return files;
    }

    public Commit setFiles(List<FileInfo> files) {
        this.files = files;
        return this;
    }

    /**
     * Git-level part of the commit, read from the nested commit object. Author and committer are
     * separate and can differ, for example when one person writes a change and another applies it.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CommitInfo {
        private User author;
        private User committer;
        private String message;
        /**
         * Only the tree's sha and url are read.
         */
        private Sha tree;
        /**
         * Mapped from the snake_case JSON name. An absent count stays 0.
         */
        @JsonProperty("comment_count")
        private int commentCount;

        public User getAuthor() {
            return author;
        }

        public CommitInfo setAuthor(User author) {
            this.author = author;
            return this;
        }

        public User getCommitter() {
            return committer;
        }

        public CommitInfo setCommitter(User committer) {
            this.committer = committer;
            return this;
        }

        public String getMessage() {
            return message;
        }

        public CommitInfo setMessage(String message) {
            this.message = message;
            return this;
        }

        public Sha getTree() {
            return tree;
        }

        public CommitInfo setTree(Sha tree) {
            this.tree = tree;
            return this;
        }

        public int getCommentCount() {
            return commentCount;
        }

        public CommitInfo setCommentCount(int commentCount) {
            this.commentCount = commentCount;
            return this;
        }
    }

    /**
     * Line counts for the whole commit. All three default to 0 when missing, and total is read as
     * given, not computed from the other two.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Stats {
        private int total;
        private int additions;
        private int deletions;

        public int getTotal() {
            return total;
        }

        public Stats setTotal(int total) {
            this.total = total;
            return this;
        }

        public int getAdditions() {
            return additions;
        }

        public Stats setAdditions(int additions) {
            this.additions = additions;
            return this;
        }

        public int getDeletions() {
            return deletions;
        }

        public Stats setDeletions(int deletions) {
            this.deletions = deletions;
            return this;
        }
    }

    /**
     * One changed file in the commit. The snake_case URL fields are mapped through their
     * JsonProperty names, and the counts default to 0 when missing.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FileInfo {
        /**
         * The sha of the file's blob, not of the commit.
         */
        private String sha;
        private String filename;
        /**
         * Kept as the raw string the API sends, with no check against a fixed set of values.
         */
        private String status;

        /**
         * Read as sent. For a file with 5 additions and 2 deletions the API reports 7 changes, but
         * nothing here checks that the numbers agree.
         */
        private int changes;
        private int additions;
        private int deletions;

        /**
         * The three URL fields are plain strings, not java.net.URL, so their values are never
         * parsed or validated here.
         */
        @JsonProperty("blob_url")
        private String blobUrl;

        @JsonProperty("raw_url")
        private String rawUrl;

        @JsonProperty("contents_url")
        private String contentsUrl;

        public String getSha() {
            return sha;
        }

        public FileInfo setSha(String sha) {
            this.sha = sha;
            return this;
        }

        public String getFilename() {
            return filename;
        }

        public FileInfo setFilename(String filename) {
            this.filename = filename;
            return this;
        }

        public String getStatus() {
            return status;
        }

        public FileInfo setStatus(String status) {
            this.status = status;
            return this;
        }

        public int getChanges() {
            return changes;
        }

        public FileInfo setChanges(int changes) {
            this.changes = changes;
            return this;
        }

        public int getAdditions() {
            return additions;
        }

        public FileInfo setAdditions(int additions) {
            this.additions = additions;
            return this;
        }

        public int getDeletions() {
            return deletions;
        }

        public FileInfo setDeletions(int deletions) {
            this.deletions = deletions;
            return this;
        }

        public String getBlobUrl() {
            return blobUrl;
        }

        public FileInfo setBlobUrl(String blobUrl) {
            this.blobUrl = blobUrl;
            return this;
        }

        public String getRawUrl() {
            return rawUrl;
        }

        public FileInfo setRawUrl(String rawUrl) {
            this.rawUrl = rawUrl;
            return this;
        }

        public String getContentsUrl() {
            return contentsUrl;
        }

        public FileInfo setContentsUrl(String contentsUrl) {
            this.contentsUrl = contentsUrl;
            return this;
        }
    }
}
