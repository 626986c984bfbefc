/*
 * Sets the team and repo given at construction as the additional fields of each converted
 * Bitbucket pull request, written into the server-side PullRequestUM type.
 */
package com.torrotro.agatha.crawlers.bitbucket.transform.aggregators.pr;

import com.torrotro.agatha.crawlers.bitbucket.models.PullRequest;
import com.torrotro.agatha.crawlers.bitbucket.transform.aggregators.Aggregator;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.models.pr.PullRequestUM;

import java.util.HashMap;
import java.util.Map;

public class AdditionalFieldsAggregator implements Aggregator<PullRequestUM, PullRequest> {

    private String team;
    private String repo;

    public AdditionalFieldsAggregator(String team, String repo) {
        this.team = team;
        this.repo = repo;
    }

    /**
     * Replaces any existing additional fields with a map holding only team and repo. The pull
     * request is not read.
     */
    @Override
    public void populate(PullRequestUM pullRequestUM, PullRequest pullRequest) {
        // A new map on every call, so no two records share one, and changing one record's map
        // leaves the others as they were.
        Map<String, Object> fields = new HashMap<String, Object>();

        fields.put("team", team);
        fields.put("repo", repo);

        pullRequestUM.setAdditionalFields(fields);
    }
}
