/*
 * Holds one Bitbucket pull request as read from JSON by Jackson, with unknown fields skipped and
 * the snake_case names mapped to fields through JsonProperty. Every setter returns this so calls
 * chain. The aggregators read it. SystemFieldsAggregator takes the title, the state, the id and
 * the two date strings, which it turns into milliseconds with BitbucketUtil.asDate. The pull
 * request UrlPartsAggregator takes only the id.
 */
package com.torrotro.agatha.crawlers.bitbucket.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A pull request; created_on and updated_on stay ISO-8601 strings. The commits are not part of
 * the pull request's JSON: PRCommitsAggregator fills them from its "commits" link.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PullRequest extends LinkedEntity {
    /**
     * Being a primitive int, id is 0 when the JSON has none. SystemFieldsAggregator scopes its
     * decimal string by project and repo, while UrlPartsAggregator uses it bare.
     */
    private int id;
    private String title;
    private String description;
    private String state;
    @JsonProperty("created_on")
    private String createdOn;
    @JsonProperty("updated_on")
    private String updatedOn;
    /**
     * A primitive int, so a missing comment_count reads as 0 rather than null.
     */
    @JsonProperty("comment_count")
    private int commentCount;
    private Author author;
    @JsonProperty("closed_by")
    private Author closedBy;
    private Destination destination;
    @JsonProperty("merge_commit")
    private Sha mergeCommit;
    private List<Commit> commits;

    public int getId() {
        return id;
    }

    public PullRequest setId(int id) {
        this.id = id;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public PullRequest setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public PullRequest setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getState() {
        return state;
    }

    public PullRequest setState(String state) {
        this.state = state;
        return this;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public PullRequest setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
        return this;
    }

    public String getUpdatedOn() {
        return updatedOn;
    }

    public PullRequest setUpdatedOn(String updatedOn) {
        this.updatedOn = updatedOn;
        return this;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public PullRequest setCommentCount(int commentCount) {
        this.commentCount = commentCount;
        return this;
    }

    public Author getAuthor() {
        return author;
    }

    public PullRequest setAuthor(Author author) {
        this.author = author;
        return this;
    }

    public Author getClosedBy() {
        return closedBy;
    }

    public PullRequest setClosedBy(Author closedBy) {
        this.closedBy = closedBy;
        return this;
    }

    public Destination getDestination() {
        return destination;
    }

    public PullRequest setDestination(Destination destination) {
        this.destination = destination;
        return this;
    }

    public Sha getMergeCommit() {
        return mergeCommit;
    }

    public PullRequest setMergeCommit(Sha mergeCommit) {
        this.mergeCommit = mergeCommit;
        return this;
    }

    public List<Commit> getCommits() {
        return commits;
    }

    /**
     * Stores the given list itself, so later changes to that list show through getCommits.
     */
    public PullRequest setCommits(List<Commit> commits) {
        this.commits = commits;
        return this;
    }

    /**
     * The branch a pull request merges into, with that branch's head commit.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Destination {
        private Sha commit;

        public Sha getCommit() {
            return commit;
        }

        public Destination setCommit(Sha commit) {
            this.commit = commit;
            return this;
        }
    }
}
