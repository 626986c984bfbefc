/*
 * Converts a crawled pull request into a PullRequestUM by running four field aggregators over an
 * empty model. The base class then wraps it as a PULL_REQUEST entity. team and repo, set through
 * the fluent setters, are handed to each aggregator, so they must be set before convert.
 */
package com.torrotro.agatha.crawlers.bitbucket.transform.converters;

import com.torrotro.agatha.crawlers.bitbucket.BitbucketUtil;
import com.torrotro.agatha.crawlers.bitbucket.models.PullRequest;
import com.torrotro.agatha.crawlers.bitbucket.transform.aggregators.Aggregator;
import com.torrotro.agatha.crawlers.bitbucket.transform.aggregators.pr.AdditionalFieldsAggregator;
import com.torrotro.agatha.crawlers.bitbucket.transform.aggregators.pr.OthersAggregator;
import com.torrotro.agatha.crawlers.bitbucket.transform.aggregators.pr.SystemFieldsAggregator;
import com.torrotro.agatha.crawlers.bitbucket.transform.aggregators.pr.UrlPartsAggregator;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.models.pr.PullRequestUM;
import com.torrotro.impact.api.DataSourceTypeEnum;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PRConverter extends BitbucketUMConverter<PullRequestUM, PullRequest> {

    private String team;
    private String repo;
    /**
     * Digest algorithm name for MessageDigest, also read by TagConverter when hashing tags.
     */
    public static final String SHA_1 = "SHA-1";

    public PRConverter(String TYPE, String VERSION, String PLUGIN_ID, String PLUGIN_VERSION) {
        super(TYPE, VERSION, PLUGIN_ID, PLUGIN_VERSION, DataSourceTypeEnum.PULL_REQUEST);
    }

    @Override
    protected PullRequestUM transform(PullRequest pr) {
        PullRequestUM pullRequestUM = new PullRequestUM();
        // Aggregators run in list order, each writing its part of the same model instance.
        aggregators().forEach(it -> it.populate(pullRequestUM, pr));
        return pullRequestUM;
    }

    private List<Aggregator> aggregators() {
        // A fresh list is built on each transform call, so the aggregators always get the current
        // team and repo, including values set after construction.
        return Stream.<Aggregator>of(
                new SystemFieldsAggregator(team, repo),
                new UrlPartsAggregator(team, repo),
                new OthersAggregator(team, repo),
                new AdditionalFieldsAggregator(team, repo)
        ).collect(Collectors.toList());
    }

    public String getTeam() {
        return team;
    }

    public PRConverter setTeam(String team) {
        this.team = team;
        return this;
    }

    public String getRepo() {
        return repo;
    }

    public PRConverter setRepo(String repo) {
        this.repo = repo;
        return this;
    }

    @Override
    protected String id(PullRequestUM pullRequestUM) {
        // Returns the id that the aggregators wrote into the model, giving the wrapper the same
        // id.
        return pullRequestUM.getId();
    }

    @Override
    protected String version(PullRequest pr) {
        // String concatenation turns the converted update time into the version string, so the
        // version follows the pull request's last update.
        return BitbucketUtil.asDate(pr.getUpdatedOn()) + "";
    }
}
