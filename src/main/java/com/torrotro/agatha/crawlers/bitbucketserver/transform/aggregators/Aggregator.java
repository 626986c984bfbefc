/*
 * Contract for one step that copies part of a raw pull request into its unified model, changing
 * the model in place.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.transform.aggregators;

import com.torrotro.agatha.crawlers.bitbucketserver.models.PullRequest;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.models.pr.PullRequestUM;

public interface Aggregator {
    void populate(PullRequestUM pullRequestUM, PullRequest pullRequest);
}
