/*
 * Holds the name, email and time of a git identity as read from JSON, with the time taken from the
 * "date" field and unknown fields skipped.
 */
package com.torrotro.agatha.crawlers.github.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * A git identity (commit author or committer, tagger) with the time it acted.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User {
    private String name;
    private String email;
    /**
     * Jackson parses the "date" value into a Date. CommitConverter reads it through
     * getTimeStamp().getTime() as the commit's startMs.
     */
    @JsonProperty("date")
    private Date timeStamp;

    public String getName() {
        return name;
    }

    public User setName(String name) {
        this.name = name;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public User setEmail(String email) {
        this.email = email;
        return this;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public User setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
        return this;
    }
}
