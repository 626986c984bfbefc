/*
 * Attaches URL parts to a pull request model: a repository key built from project and repo, plus
 * the bare project, repo and pull request number.
 */
package com.torrotro.agatha.crawlers.bitbucket.transform.aggregators.pr;

import com.torrotro.agatha.crawlers.bitbucket.BitbucketUtil;
import com.torrotro.agatha.crawlers.bitbucket.models.PullRequest;
import com.torrotro.agatha.crawlers.bitbucket.transform.aggregators.Aggregator;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.models.pr.PullRequestUM;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.models.pr.UrlParts;

public class UrlPartsAggregator implements Aggregator<PullRequestUM, PullRequest> {
    private String project;
    private String repo;

    public UrlPartsAggregator(String project, String repo) {
        this.project = project;
        this.repo = repo;
    }

    @Override
    public void populate(PullRequestUM pullRequestUM, PullRequest pullRequest) {
        UrlParts urlParts = new UrlParts();
        urlParts.setRepository(repository());
        // The plain number is stored here, unlike the scoped id that SystemFieldsAggregator sets
        // on the model.
        urlParts.setId(Integer.toString(pullRequest.getId()));
        urlParts.setRepo(repo);
        urlParts.setProject(project);
        pullRequestUM.setUrlParts(urlParts);
    }

    private String repository() {
        // Uses the two-argument generateDataId, so the key identifies the repository only and does
        // not include a pull request.
        return BitbucketUtil.generateDataId(project, repo);
    }
}
