/*
 * Copies the pull request's title, state, and created and updated times onto the model. It sets
 * the model ID to the pull-request ID scoped by the project and repo fixed at construction.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.transform.aggregators;

import com.torrotro.agatha.crawlers.bitbucketserver.BitbucketServerUtil;
import com.torrotro.agatha.crawlers.bitbucketserver.models.PullRequest;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.models.pr.PullRequestUM;

public class SystemFieldsAggregator implements Aggregator {
    private String project;
    private String repo;

    public SystemFieldsAggregator(String project, String repo) {
        this.project = project;
        this.repo = repo;
    }

    @Override
    public void populate(PullRequestUM pullRequestUM, PullRequest pullRequest) {
        pullRequestUM.setTitle(pullRequest.getTitle());
        pullRequestUM.setStartMs(pullRequest.getCreatedDate());
        pullRequestUM.setFinishMs(pullRequest.getUpdatedDate());
        pullRequestUM.setState(pullRequest.getState());
        // getId must be non-null; the result is also the ID that PRConverter gives the wrapped
        // entity.
        pullRequestUM.setId(generateId(pullRequest.getId().toString()));
    }

    private String generateId(String id) {
        return BitbucketServerUtil.generateDataId(project, repo, id);
    }
}
