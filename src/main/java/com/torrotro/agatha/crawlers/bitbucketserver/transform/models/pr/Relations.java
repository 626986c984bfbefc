/*
 * Jackson-bound link from a pull request to its commits, carrying the last and merge commit ids.
 * Unknown JSON properties are skipped rather than rejected.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.transform.models.pr;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Relations {

    @JsonUnwrapped
    private Map<String, Object> commits;
    /**
     * Plain id strings that stay null when the JSON lacks them.
     */
    private String lastCommitId;
    private String mergeCommitId;

    public Map<String, Object> getCommits() {
        return commits;
    }

    public void setCommits(final Map<String, Object> commits) {
        this.commits = commits;
    }

    public String getLastCommitId() {
        return lastCommitId;
    }

    public void setLastCommitId(final String lastCommitId) {
        this.lastCommitId = lastCommitId;
    }

    public String getMergeCommitId() {
        return mergeCommitId;
    }

    public void setMergeCommitId(final String mergeCommitId) {
        this.mergeCommitId = mergeCommitId;
    }
}
