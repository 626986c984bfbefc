/*
 * Maps one fetched pull request onto a PullRequestUM and wraps it as a pull-request entity. The
 * pull request number and every commit sha pass through the inherited generateId, so its own id
 * and its commit relations come from one scheme. Counts kept in separate source fields are summed,
 * and the source object rides along as raw.
 */
package com.torrotro.agatha.crawlers.github.transform.converters;

import com.torrotro.agatha.crawlers.github.models.PullRequest;
import com.torrotro.agatha.crawlers.github.transform.models.PullRequestUM;
import com.torrotro.agatha.crawlers.shared.transform.UMWrappedEntity;
import com.torrotro.impact.api.DataSourceTypeEnum;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A pull request keyed "organization/repo/number", versioned by its last update time.
 */
public class PullRequestConverter extends GithubUMConverter<PullRequestUM, PullRequest, PullRequestConverter> {

    public PullRequestConverter(String pluginId, String pluginVersion, String type, String typeVersion) {
        super(pluginId, pluginVersion, type, typeVersion);
    }

    @Override
    public UMWrappedEntity<PullRequestUM> convert(PullRequest pr) {
        Map<String, Object> relations = new HashMap<>();
        // The commits relation is a one-key map, "to", listing the generated id of each sha in
        // order; no shas give an empty list.
        relations.put("commits", Collections.singletonMap("to", pr.getCommitShas().stream().map(this::generateId).collect(Collectors.toList())));
        // With no head the last-commit relation is still put, holding null.
        relations.put("lastCommitId", pr.getHead() == null ? null : generateId(pr.getHead().getSha()));
        relations.put("mergeCommitId", generateId(pr.getMergeCommitSha()));
        Map<String, String> urlParts = urlParts();
        // The number is added under "id" to the url parts the base class supplies.
        urlParts.put("id", String.valueOf(pr.getNumber()));
        PullRequestUM um = new PullRequestUM()
                .setId(generateId(String.valueOf(pr.getNumber())))
                .setTitle(pr.getTitle())
                .setState(pr.getState())
                .setStartMs(pr.getCreatedAt().getTime())
                .setFinishMs(pr.getUpdatedAt().getTime())
                .setUrlParts(urlParts)
                .setAdditionalFields(additionalFields())
                .setOther(new PullRequestUM.Other()
                        .setRelations(relations)
                        .setCommits(pr.getCommitShas().size())
                        .setComments(pr.getComments() + pr.getReviewComments())
                        .setDescription(pr.getBody())
                        .setCreatedBy(pr.getUser() == null ? null : pr.getUser().getLogin())
                        .setMergedBy(pr.getMergedBy() == null ? null : pr.getMergedBy().getLogin())
                        .setChangedFiles(pr.getChangedFiles())
                        .setChangedLines(pr.getAdditions() + pr.getDeletions())
                        .setRaw(pr));
        // The update time in milliseconds is the version, so each edit that moves the update time
        // gives a new version of the same id.
        return wrap(um, DataSourceTypeEnum.PULL_REQUEST, um.getId(), String.valueOf(pr.getUpdatedAt().getTime()));
    }
}
