/*
 * Holds the four url parts of a pull request as strings. The pull request UrlPartsAggregator sets
 * the repository id, the bare pull request number, the repo and the project. Setters return this
 * so calls chain.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.transform.models.pr;

/**
 * The parts a pull request's web address is built from.
 */
public class UrlParts {
    private String repository;
    /**
     * The bare pull request number as a decimal string, e.g. "42".
     */
    private String id;
    private String repo;
    private String project;

    public String getRepository() {
        return repository;
    }

    public UrlParts setRepository(String repository) {
        this.repository = repository;
        return this;
    }

    public String getId() {
        return id;
    }

    public UrlParts setId(String id) {
        this.id = id;
        return this;
    }

    public String getRepo() {
        return repo;
    }

    public UrlParts setRepo(String repo) {
        this.repo = repo;
        return this;
    }

    public String getProject() {
        return project;
    }

    public UrlParts setProject(String project) {
        this.project = project;
        return this;
    }
}
