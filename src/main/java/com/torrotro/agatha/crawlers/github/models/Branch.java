/*
 * Jackson model of a branch: its name plus the sha of the commit it points at. Unknown JSON fields
 * are skipped.
 */
package com.torrotro.agatha.crawlers.github.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Branch extends GithubBaseEntity {
    private String name;

    private String commitSha;

    public String getCommitSha() {
        return commitSha;
    }

    public Branch setCommitSha(String commitSha) {
        this.commitSha = commitSha;
        return this;
    }

    public String getName() {
        return name;
    }

    public Branch setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Jackson hands the nested commit object here as a map, and only its sha string is kept. A
     * commit object with no sha leaves commitSha null, and a non-string sha fails the cast.
     */
    @JsonProperty("commit")
    private void unpackNested(Map<String, Object> c) {
        this.commitSha = (String) c.get("sha");
    }
}
