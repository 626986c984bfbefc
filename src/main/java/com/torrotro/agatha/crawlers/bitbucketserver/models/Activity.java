package com.torrotro.agatha.crawlers.bitbucketserver.models;

/**
 * One entry of a pull request's activity stream; which of comment and commit is set depends on
 * the action (e.g. "COMMENTED", "MERGED").
 */
public class Activity extends BaseEntity {
    private String action;
    private User user;
    private Comment comment;
    private Commit commit;

    public String getAction() {
        return action;
    }

    public User getUser() {
        return user;
    }

    public Comment getComment() {
        return comment;
    }

    public Commit getCommit() {
        return commit;
    }
}
