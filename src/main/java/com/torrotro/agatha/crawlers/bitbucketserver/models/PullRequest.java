/*
 * Holds one Bitbucket Server pull request: id, title, description, state, the two dates, the
 * author and the source branch, all behind getters only. Commits, activities and change log are
 * the only fields with setters, and each setter returns this for chaining.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.models;

import java.util.List;

public class PullRequest extends BaseEntity {
    /**
     * The id and both dates are boxed Longs, so each can be null when not set, unlike the int id
     * of the Bitbucket cloud model.
     */
    private Long id;
    private String title;
    private String description;
    private String state;
    private Long createdDate;
    private Long updatedDate;
    private Participant author;
    private Branch fromRef;
    /**
     * Not sent with the pull request: commits, activities and change log are fetched separately
     * and set before conversion.
     */
    private List<Commit> commits;
    private List<Activity> activities;
    private ChangeLog changeLog;

    public Long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getState() {
        return state;
    }

    public Long getCreatedDate() {
        return createdDate;
    }

    public Long getUpdatedDate() {
        return updatedDate;
    }

    public Participant getAuthor() {
        return author;
    }

    public Branch getFromRef() {
        return fromRef;
    }

    public List<Commit> getCommits() {
        return commits;
    }

    public PullRequest setCommits(List<Commit> commits) {
        this.commits = commits;
        return this;
    }

    public List<Activity> getActivities() {
        return activities;
    }

    public PullRequest setActivities(List<Activity> activities) {
        this.activities = activities;
        return this;
    }

    public ChangeLog getChangeLog() {
        return changeLog;
    }

    public PullRequest setChangeLog(ChangeLog changeLog) {
        this.changeLog = changeLog;
        return this;
    }

    /**
     * Wraps the user, so the author's name is reached through getAuthor().getUser().
     */
    public static class Participant {
        private User user;

        public User getUser() {
            return user;
        }
    }
}
