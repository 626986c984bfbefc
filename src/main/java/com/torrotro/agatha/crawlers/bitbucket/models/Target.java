/*
 * Model of the commit a branch points at: its hash, date, message, owning repository and parent
 * references. Unlike Branch and Repository, it has no annotation that ignores unknown keys. Its
 * date is a java.util.Date, so turning the API timestamp into a Date depends on the mapper's date
 * handling, whereas Repository keeps its timestamps as strings.
 */
package com.torrotro.agatha.crawlers.bitbucket.models;

import java.util.Date;
import java.util.List;

/**
 * <p/>
 * Bitbucket Target
 */
public class Target extends LinkedEntity {
    private String hash;
    private Date date;
    private String message;
    /**
     * Nested Repository model, which can itself hold a main branch and therefore another Target.
     */
    private Repository repository;
    /**
     * Parent commits, each a Sha with only a hash and links. It is null when the key is absent.
     */
    private List<Sha> parents;

    public String getHash() {
        return hash;
    }

    public Target setHash(String hash) {
        this.hash = hash;
        return this;
    }

    public Date getDate() {
        return date;
    }

    public Target setDate(Date date) {
        this.date = date;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public Target setMessage(String message) {
        this.message = message;
        return this;
    }

    public Repository getRepository() {
        return repository;
    }

    public Target setRepository(Repository repository) {
        this.repository = repository;
        return this;
    }

    public List<Sha> getParents() {
        return parents;
    }

    public Target setParents(List<Sha> parents) {
        this.parents = parents;
        return this;
    }
}
