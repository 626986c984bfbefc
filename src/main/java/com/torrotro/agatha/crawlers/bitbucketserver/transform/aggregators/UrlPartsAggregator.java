/*
 * Builds the URL pieces of a pull-request model: the project, the repo, a repository ID derived
 * from both, and the pull-request ID as text.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.transform.aggregators;

import com.torrotro.agatha.crawlers.bitbucketserver.BitbucketServerUtil;
import com.torrotro.agatha.crawlers.bitbucketserver.models.PullRequest;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.models.pr.PullRequestUM;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.models.pr.UrlParts;

public class UrlPartsAggregator implements Aggregator {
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
        // Unlike the model ID set by SystemFieldsAggregator, this is the bare pull-request ID, not
        // scoped by project and repo.
        urlParts.setId(pullRequest.getId().toString());
        urlParts.setRepo(repo);
        urlParts.setProject(project);
        pullRequestUM.setUrlParts(urlParts);
    }

    private String repository() {
        // The two-argument form, with no entity ID, gives the repository key shared by every
        // entity of this project and repo.
        return BitbucketServerUtil.generateDataId(project, repo);
    }
}
