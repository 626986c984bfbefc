package com.torrotro.agatha.crawlers.bitbucket.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * A commit: the Target fields (hash, date, message, parents, links) plus its author.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Commit extends Target {
    private Author author;

    public Author getAuthor() {
        return author;
    }

    public Commit setAuthor(Author author) {
        this.author = author;
        return this;
    }

    /**
     * False for a commit without a date.
     */
    public boolean isDateAfter(Date date) {
        return getDate() != null && getDate().after(date);
    }
}
