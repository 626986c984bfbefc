/*
 * Holds one Bitbucket Server commit: its id, author, author time, message and parent references.
 * All fields but changeLog have only getters. changeLog alone has a setter, which returns this so
 * calls chain.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.models;

import java.util.Date;
import java.util.List;

public class Commit extends BaseEntity {
    private String id;
    private User author;
    /**
     * Sent as epoch milliseconds.
     */
    private Date authorTimestamp;
    private String message;
    /**
     * Each parent is a Sha, which carries only the parent's id.
     */
    private List<Sha> parents;
    /**
     * Not sent by the server: filled from the commit's diff before conversion.
     */
    private ChangeLog changeLog;

    public String getId() {
        return id;
    }

    public User getAuthor() {
        return author;
    }

    public Date getAuthorTimestamp() {
        return authorTimestamp;
    }

    public String getMessage() {
        return message;
    }

    public List<Sha> getParents() {
        return parents;
    }

    public ChangeLog getChangeLog() {
        return changeLog;
    }

    public Commit setChangeLog(ChangeLog changeLog) {
        this.changeLog = changeLog;
        return this;
    }
}
