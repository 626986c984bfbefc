/*
 * Sets a pull request model's title, state, start time from its creation time, finish time from
 * its update time, and an id scoped by project and repo.
 */
package com.torrotro.agatha.crawlers.bitbucket.transform.aggregators.pr;

import com.torrotro.agatha.crawlers.bitbucket.BitbucketUtil;
import com.torrotro.agatha.crawlers.bitbucket.models.PullRequest;
import com.torrotro.agatha.crawlers.bitbucket.transform.aggregators.Aggregator;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.models.pr.PullRequestUM;

public class SystemFieldsAggregator implements Aggregator<PullRequestUM, PullRequest> {

    private String project;
    private String repo;

    public SystemFieldsAggregator(String project, String repo) {
        this.project = project;
        this.repo = repo;
    }

    @Override
    public void populate(PullRequestUM pullRequestUM, PullRequest pullRequest) {
        pullRequestUM.setTitle(pullRequest.getTitle());
        pullRequestUM.setStartMs(BitbucketUtil.asDate(pullRequest.getCreatedOn()));
        // finishMs comes from updatedOn, so an open pull request still gets a finish time.
        pullRequestUM.setFinishMs(BitbucketUtil.asDate(pullRequest.getUpdatedOn()));
        pullRequestUM.setState(pullRequest.getState());
        // The numeric id is scoped per repository. For example, pull request 42 becomes
        // generateDataId(project, repo, "42").
        pullRequestUM.setId(generateId(Integer.toString(pullRequest.getId())));
    }

    private String generateId(String id) {
        return BitbucketUtil.generateDataId(project, repo, id);
    }
}
