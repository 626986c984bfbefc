/*
 * Jackson-bound holder for extra pull-request details: relations, counts, author names and an
 * untyped raw payload. Because of ignoreUnknown, deserialization skips JSON properties that have
 * no matching field instead of failing.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.transform.models.pr;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Other {

    private Relations relations;
    /**
     * The counts are boxed Integers, so a value missing from the input stays null and differs from
     * 0. Unboxing a null into int throws NullPointerException.
     */
    private Integer commits;
    private String description;
    private Integer changedLines;
    private Integer changedFiles;
    private Integer comments;
    private String createdBy;
    private String mergedBy;
    /**
     * Declared as Object, so Jackson fills it with generic maps, lists or scalar values matching
     * the JSON shape.
     */
    private Object raw;

    public Relations getRelations() {
        return relations;
    }

    public void setRelations(Relations relations) {
        this.relations = relations;
    }

    public Integer getCommits() {
        return commits;
    }

    public void setCommits(Integer commits) {
        this.commits = commits;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public Integer getChangedLines() {
        return changedLines;
    }

    public void setChangedLines(Integer changedLines) {
        this.changedLines = changedLines;
    }

    public Integer getChangedFiles() {
        return changedFiles;
    }

    public void setChangedFiles(Integer changedFiles) {
        this.changedFiles = changedFiles;
    }

    public Integer getComments() {
        return comments;
    }

    public void setComments(Integer comments) {
        this.comments = comments;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getMergedBy() {
        return mergedBy;
    }

    public void setMergedBy(final String mergedBy) {
        this.mergedBy = mergedBy;
    }

    public Object getRaw() {
        return raw;
    }

    public void setRaw(final Object raw) {
        this.raw = raw;
    }
}
