/*
 * Converts one pull request into a unified model by running four aggregators over a fresh model
 * and wrapping the result with the PULL_REQUEST source type. Each aggregator writes its own part:
 * the system fields and scoped ID, the URL parts, the Other section, and then the project and repo
 * map. Project and repo come from the fluent setters. The aggregators are rebuilt on every
 * convert, so a setter call takes effect on the next conversion.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.transform.converters;

import com.torrotro.agatha.crawlers.bitbucketserver.models.PullRequest;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.aggregators.AdditionalFieldsAggregator;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.aggregators.Aggregator;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.aggregators.OthersAggregator;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.aggregators.SystemFieldsAggregator;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.aggregators.UrlPartsAggregator;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.models.UMWrappedEntity;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.models.pr.PullRequestUM;
import com.torrotro.impact.api.DataSourceTypeEnum;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PRConverter implements UMConverter<PullRequestUM, PullRequest> {
    private final String pluginId;
    private final String pluginVersion;
    private final String type;
    private final String typeVersion;
    private String project;
    private String repo;

    public PRConverter(String pluginId, String pluginVersion, String type, String typeVersion) {
        this.pluginId = pluginId;
        this.pluginVersion = pluginVersion;
        this.type = type;
        this.typeVersion = typeVersion;
    }

    private List<Aggregator> aggregators() {
        // List order is the order in which populate runs. SystemFieldsAggregator must stay in the
        // list because it sets the model ID that wrappedEntity reads.
        return Stream.of(new SystemFieldsAggregator(project, repo),
                new UrlPartsAggregator(project, repo),
                new OthersAggregator(project, repo),
                new AdditionalFieldsAggregator(project, repo))
                .collect(Collectors.toList());
    }

    @Override
    public UMWrappedEntity<PullRequestUM> convert(PullRequest entity) {
        PullRequestUM pullRequestUM = new PullRequestUM();
        aggregators().forEach(aggregator -> aggregator.populate(pullRequestUM, entity));
        return wrappedEntity(entity, pullRequestUM);
    }

    public String getProject() {
        return project;
    }

    public PRConverter setProject(String project) {
        this.project = project;
        return this;
    }

    public String getRepo() {
        return repo;
    }

    public PRConverter setRepo(String repo) {
        this.repo = repo;
        return this;
    }

    private UMWrappedEntity<PullRequestUM> wrappedEntity(PullRequest entity, PullRequestUM um) {
        // The version is the updated date turned into text, so any change that moves the updated
        // date gives a new version.
        return new UMWrappedEntity<>(pluginId, pluginVersion, type, typeVersion, um, DataSourceTypeEnum.PULL_REQUEST)
                .setId(um.getId())
                .setVersion(entity.getUpdatedDate() + "").wrap();
    }
}
