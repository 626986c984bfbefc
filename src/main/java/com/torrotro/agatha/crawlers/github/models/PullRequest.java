/*
 * Jackson model of a GitHub pull request. It holds the ids, the lifecycle timestamps and state,
 * the people involved as PRUser, the merge status, the change counts, and the base and head refs
 * as PullRequestMarker. Timestamps are parsed into java.util.Date. Snake_case JSON names are
 * mapped with JsonProperty, and unknown fields are skipped.
 */
package com.torrotro.agatha.crawlers.github.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PullRequest extends GithubBaseEntity {

    /**
     * Global id, held as a long. The per-repository number below is what
     * GithubPullRequestJobMessage puts into the address.
     */
    private long id;

    /**
     * Jackson's default Date handling parses the API's timestamp text. A null or missing value
     * leaves the field null.
     */
    @JsonProperty("created_at")
    private Date createdAt;

    @JsonProperty("updated_at")
    private Date updatedAt;

    /**
     * closedAt and mergedAt stay null while the pull request is open. A pull request closed
     * without merging has closedAt set and mergedAt null.
     */
    @JsonProperty("closed_at")
    private Date closedAt;

    @JsonProperty("merged_at")
    private Date mergedAt;

    private int number;

    /**
     * The raw state string, such as open or closed. Whether it was merged is kept in the separate
     * merged flag.
     */
    private String state;

    private String title;

    private boolean locked;

    private String body;

    /**
     * assignee is null when nobody is assigned, and mergedBy is null until the pull request is
     * merged.
     */
    private PRUser assignee;

    @JsonProperty("merged_by")
    private PRUser mergedBy;

    private PRUser user;

    @JsonProperty("merge_commit_sha")
    private String mergeCommitSha;

    /**
     * These are primitive booleans, so a null or missing JSON value reads as false. An unknown
     * mergeable state cannot be told apart from false.
     */
    private boolean mergeable;

    private boolean merged;

    private boolean rebaseable;

    /**
     * changedFiles, comments, reviewComments, commits, additions and deletions default to 0 when
     * the JSON leaves them out, so 0 may mean the value was not sent.
     */
    @JsonProperty("changed_files")
    private int changedFiles;

    private int comments;

    @JsonProperty("review_comments")
    private int reviewComments;

    private int commits;

    private int additions;

    private int deletions;

    /**
     * base is the branch the changes go into, and head is the branch they come from.
     */
    private PullRequestMarker base;
    private PullRequestMarker head;

    /**
     * Has no annotation and no snake_case counterpart, so Jackson fills it only from a commitShas
     * key. Otherwise it stays null until setCommitShas is called.
     */
    private List<String> commitShas;

    public long getId() {
        return id;
    }

    public PullRequest setId(long id) {
        this.id = id;
        return this;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public PullRequest setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
        return this;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public PullRequest setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
        return this;
    }

    public Date getClosedAt() {
        return closedAt;
    }

    public PullRequest setClosedAt(Date closedAt) {
        this.closedAt = closedAt;
        return this;
    }

    public Date getMergedAt() {
        return mergedAt;
    }

    public PullRequest setMergedAt(Date mergedAt) {
        this.mergedAt = mergedAt;
        return this;
    }

    public int getNumber() {
        return number;
    }

    public PullRequest setNumber(int number) {
        this.number = number;
        return this;
    }

    public String getState() {
        return state;
    }

    public PullRequest setState(String state) {
        this.state = state;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public PullRequest setTitle(String title) {
        this.title = title;
        return this;
    }

    public boolean isLocked() {
        return locked;
    }

    public PullRequest setLocked(boolean locked) {
        this.locked = locked;
        return this;
    }

    public String getBody() {
        return body;
    }

    public PullRequest setBody(String body) {
        this.body = body;
        return this;
    }

    public PRUser getAssignee() {
        return assignee;
    }

    public PullRequest setAssignee(PRUser assignee) {
        this.assignee = assignee;
        return this;
    }

    public PRUser getMergedBy() {
        return mergedBy;
    }

    public PullRequest setMergedBy(PRUser mergedBy) {
        this.mergedBy = mergedBy;
        return this;
    }

    public PRUser getUser() {
        return user;
    }

    public PullRequest setUser(PRUser user) {
        this.user = user;
        return this;
    }

    public String getMergeCommitSha() {
        return mergeCommitSha;
    }

    public PullRequest setMergeCommitSha(String mergeCommitSha) {
        this.mergeCommitSha = mergeCommitSha;
        return this;
    }

    public boolean isMergeable() {
        return mergeable;
    }

    public PullRequest setMergeable(boolean mergeable) {
        this.mergeable = mergeable;
        return this;
    }

    public boolean isMerged() {
        return merged;
    }

    public PullRequest setMerged(boolean merged) {
        this.merged = merged;
        return this;
    }

    public boolean isRebaseable() {
        return rebaseable;
    }

    public PullRequest setRebaseable(boolean rebaseable) {
        this.rebaseable = rebaseable;
        return this;
    }

    public int getChangedFiles() {
        return changedFiles;
    }

    public PullRequest setChangedFiles(int changedFiles) {
        this.changedFiles = changedFiles;
        return this;
    }

    public int getComments() {
        return comments;
    }

    public PullRequest setComments(int comments) {
        this.comments = comments;
        return this;
    }

    public int getReviewComments() {
        return reviewComments;
    }

    public PullRequest setReviewComments(int reviewComments) {
        this.reviewComments = reviewComments;
        return this;
    }

    public int getCommits() {
        return commits;
    }

    public PullRequest setCommits(int commits) {
        this.commits = commits;
        return this;
    }

    public int getAdditions() {
        return additions;
    }

    public PullRequest setAdditions(int additions) {
        this.additions = additions;
        return this;
    }

    public int getDeletions() {
        return deletions;
    }

    public PullRequest setDeletions(int deletions) {
        this.deletions = deletions;
        return this;
    }

    public PullRequestMarker getBase() {
        return base;
    }

    public PullRequest setBase(PullRequestMarker base) {
        this.base = base;
        return this;
    }

    public PullRequestMarker getHead() {
        return head;
    }

    public PullRequest setHead(PullRequestMarker head) {
        this.head = head;
        return this;
    }

    public List<String> getCommitShas() {
        return commitShas;
    }

    public PullRequest setCommitShas(List<String> commitShas) {
        this.commitShas = commitShas;
        return this;
    }

    /**
     * Minimal user record: a login and a long id, plus the inherited url. Other user fields in the
     * JSON are skipped.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PRUser extends GithubBaseEntity {

        private String login;

        private long id;

        public String getLogin() {
            return login;
        }

        public PRUser setLogin(String login) {
            this.login = login;
            return this;
        }

        public long getId() {
            return id;
        }

        public PRUser setId(long id) {
            this.id = id;
            return this;
        }
    }

    /**
     * One side of the pull request: the repository, the label as sent, the ref, the tip sha and
     * the owning user. The repository is parsed with its own model.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PullRequestMarker {
        private Repository repo;
        private String label;
        /**
         * ref is the branch name, and sha is the commit at that branch's tip when the API built
         * the response.
         */
        private String ref;
        private String sha;
        private PRUser user;

        public Repository getRepo() {
            return repo;
        }

        public PullRequestMarker setRepo(Repository repo) {
            this.repo = repo;
            return this;
        }

        public String getLabel() {
            return label;
        }

        public PullRequestMarker setLabel(String label) {
            this.label = label;
            return this;
        }

        public String getRef() {
            return ref;
        }

        public PullRequestMarker setRef(String ref) {
            this.ref = ref;
            return this;
        }

        public String getSha() {
            return sha;
        }

        public PullRequestMarker setSha(String sha) {
            this.sha = sha;
            return this;
        }

        public PRUser getUser() {
            return user;
        }

        public PullRequestMarker setUser(PRUser user) {
            this.user = user;
            return this;
        }
    }
}
