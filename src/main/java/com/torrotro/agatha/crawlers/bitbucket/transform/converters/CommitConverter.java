/*
 * Builds a commit model from a crawled commit and wraps it as a COMMIT entity, filling every field
 * itself instead of using the shared base class. team and repo are mutable state set through the
 * fluent setters. The ID, URL-part and additional-field steps all read them, so they must be set
 * before convert for results to be scoped to the right repository. One instance can serve several
 * repositories by resetting both between calls.
 */
package com.torrotro.agatha.crawlers.bitbucket.transform.converters;

import com.torrotro.agatha.crawlers.bitbucket.BitbucketUtil;
import com.torrotro.agatha.crawlers.bitbucket.models.Author;
import com.torrotro.agatha.crawlers.bitbucket.models.Commit;
import com.torrotro.agatha.crawlers.bitbucket.transform.models.CommitUM;
import com.torrotro.agatha.crawlers.shared.transform.UMConverter;
import com.torrotro.agatha.crawlers.shared.transform.UMWrappedEntity;
import com.torrotro.impact.api.DataSourceTypeEnum;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommitConverter implements UMConverter<CommitUM, Commit> {

    private static final Logger logger = LoggerFactory.getLogger(CommitConverter.class);

    private final String pluginId;
    private final String pluginVersion;
    private final String type;
    private final String typeVersion;
    /**
     * Null until setTeam is called, and a null value flows into every generated ID and map.
     */
    private String team;
    private String repo;

    public CommitConverter(String pluginId, String pluginVersion, String type, String typeVersion) {
        this.pluginId = pluginId;
        this.pluginVersion = pluginVersion;
        this.type = type;
        this.typeVersion = typeVersion;
    }

    @Override
    public UMWrappedEntity<CommitUM> convert(Commit entity) {
        CommitUM um = new CommitUM();
        // The model id is the commit hash scoped by team and repo through generateId, and
        // wrappedEntity reuses it as the wrapper id.
        um.setId(generateId(entity.getHash()));
        um.setMessage(entity.getMessage());
        populateAuthor(entity.getAuthor(), um);
        populateStartMs(entity, um);
        populateUrlParts(entity, um);
        populateOther(entity, um);
        populateAdditionalFields(um);
        return wrappedEntity(entity, um);
    }

    private void populateAuthor(Author author, CommitUM um) {
        // Uses the author's raw value as the name, so the commit must carry a non-null author.
        um.setAuthorName(author.getRaw());
    }

    private void populateStartMs(Commit entity, CommitUM um) {
        // getTime yields the commit date in epoch milliseconds, so the commit must have a date.
        um.setStartMs(entity.getDate().getTime());
    }

    private void populateAdditionalFields(CommitUM um) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("team", team);
        fields.put("repo", repo);
        um.setAdditionalFields(fields);
    }

    private void populateOther(Commit entity, CommitUM um) {
        CommitUM.Other other = new CommitUM.Other();
        // The whole source commit object is kept as the raw payload alongside the mapped fields.
        other.setRaw(entity);
        populateRelations(entity, other);
        um.setOther(other);
    }

    private void populateRelations(Commit entity, CommitUM.Other other) {
        Map<String, Object> relations = new HashMap<>();
        // Parent hashes go through the same generateId as the model id, so with equal team and
        // repo a parent entry equals that parent commit's own id, while "sha" keeps the unscoped
        // hash.
        List<String> parents = entity.getParents().stream().map(it -> generateId(it.getHash())).collect(Collectors.toList());
        relations.put("sha", entity.getHash());
        relations.put("parents", parents);
        other.setRelations(relations);
    }

    private void populateUrlParts(Commit entity, CommitUM um) {
        Map<String, String> urlParts = new HashMap<>();
        // "repository" gets the two-part ID built from team and repo alone, unlike the three-part
        // ID that also includes the hash.
        urlParts.put("repository", BitbucketUtil.generateDataId(team, repo));
        urlParts.put("sha", entity.getHash());
        urlParts.put("team", team);
        urlParts.put("repo", repo);
        um.setUrlParts(urlParts);
    }

    private String generateId(String id) {
        return BitbucketUtil.generateDataId(team, repo, id);
    }

    private UMWrappedEntity<CommitUM> wrappedEntity(Commit entity, CommitUM um) {
        // The version is the raw commit hash, so an unchanged commit crawled again gets the same
        // version.
        return new UMWrappedEntity<>(pluginId, pluginVersion, type, typeVersion, um, DataSourceTypeEnum.COMMIT)
                .setId(um.getId())
                .setVersion(entity.getHash())
                .wrap();
    }

    public String getRepo() {
        return repo;
    }

    public CommitConverter setRepo(String repo) {
        this.repo = repo;
        return this;
    }

    public String getTeam() {
        return team;
    }

    public CommitConverter setTeam(String team) {
        this.team = team;
        return this;
    }
}
