/*
 * Jackson model of a repository as the API returns it. Snake_case JSON keys map onto camelCase
 * fields through JsonProperty, and unknown keys are skipped. Timestamps stay as the raw strings
 * sent, with no parsing here. mainbranch nests a Branch whose Target can hold a Repository again,
 * so repositories can appear nested inside each other. Setters return this for chaining.
 */
package com.torrotro.agatha.crawlers.bitbucket.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Repository extends LinkedEntity {
    private String name;
    private String uuid;
    /**
     * Read from the "full_name" key.
     */
    @JsonProperty("full_name")
    private String fullName;
    @JsonProperty("created_on")
    private String createdOn;
    @JsonProperty("has_issues")
    private boolean hasIssues;
    @JsonProperty("updated_on")
    private String updatedOn;
    /**
     * Bound to "is_private" through the field annotation; the accessors are named isPrivate and
     * setPrivate.
     */
    @JsonProperty("is_private")
    private boolean isPrivate;
    private String description;
    /**
     * Like the two booleans, this stays at its primitive default (0 or false) when the key is
     * missing.
     */
    private long size;
    /**
     * Nested Branch carrying the name, type and target commit of the repository's main branch.
     */
    private Branch mainbranch;

    public String getName() {
        return name;
    }

    public Repository setName(String name) {
        this.name = name;
        return this;
    }

    public String getUuid() {
        return uuid;
    }

    public Repository setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getFullName() {
        return fullName;
    }

    public Repository setFullName(String fullName) {
        this.fullName = fullName;
        return this;
    }

    public boolean isHasIssues() {
        return hasIssues;
    }

    public Repository setHasIssues(boolean hasIssues) {
        this.hasIssues = hasIssues;
        return this;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public Repository setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public Repository setDescription(String description) {
        this.description = description;
        return this;
    }

    public long getSize() {
        return size;
    }

    public Repository setSize(long size) {
        this.size = size;
        return this;
    }

    public Branch getMainbranch() {
        return mainbranch;
    }

    public Repository setMainbranch(Branch mainbranch) {
        this.mainbranch = mainbranch;
        return this;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public Repository setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
        return this;
    }

    public String getUpdatedOn() {
        return updatedOn;
    }

    public Repository setUpdatedOn(String updatedOn) {
        this.updatedOn = updatedOn;
        return this;
    }
}
