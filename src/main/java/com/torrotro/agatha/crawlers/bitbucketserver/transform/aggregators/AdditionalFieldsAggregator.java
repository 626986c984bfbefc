/*
 * Attaches a new map of the project and repo, both fixed at construction, to a pull-request model
 * as its additional fields.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.transform.aggregators;

import com.torrotro.agatha.crawlers.bitbucketserver.models.PullRequest;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.models.pr.PullRequestUM;

import java.util.HashMap;
import java.util.Map;

public class AdditionalFieldsAggregator implements Aggregator {
    private String project;
    private String repo;

    public AdditionalFieldsAggregator(String project, String repo) {
        this.project = project;
        this.repo = repo;
    }

    @Override
    public void populate(PullRequestUM pullRequestUM, PullRequest pullRequest) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("project", project);
        fields.put("repo", repo);
        // Replaces rather than merges any additional fields already on the model, and a new map
        // per call means no two models share one.
        pullRequestUM.setAdditionalFields(fields);
    }
}
