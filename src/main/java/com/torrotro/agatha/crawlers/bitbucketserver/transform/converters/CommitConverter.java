/*
 * Turns one raw commit into a unified commit model wrapped with plugin metadata and the COMMIT
 * source type. The model's own ID and its parent IDs are scoped by the project and repo fields.
 * The URL parts, the sha relation and the wrapper version keep the raw commit ID. Project and repo
 * are read by every step but set only through the fluent setters, so they need to be set before
 * convert; if unset, null is passed on.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.transform.converters;

import com.torrotro.agatha.crawlers.bitbucketserver.BitbucketServerUtil;
import com.torrotro.agatha.crawlers.bitbucketserver.models.Commit;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.models.CommitUM;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.models.UMWrappedEntity;
import com.torrotro.impact.api.DataSourceTypeEnum;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommitConverter implements UMConverter<CommitUM, Commit> {
    private static final Logger logger = LoggerFactory.getLogger(CommitConverter.class);
    private final String pluginId;
    private final String pluginVersion;
    private final String type;
    private final String typeVersion;
    private String project;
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
        um.setId(generateId(entity.getId()));
        populateAuthor(entity, um);
        um.setMessage(entity.getMessage());
        populateStartMs(entity, um);
        populateUrlParts(entity, um);
        populateOther(entity, um);
        populateAdditionalFields(um);
        return wrappedEntity(entity, um);
    }

    private void populateStartMs(Commit entity, CommitUM um) {
        // The author timestamp must be non-null. Its epoch milliseconds become the start time and
        // are kept even when the check below flags them.
        um.setStartMs(entity.getAuthorTimestamp().getTime());
        logErrorWhenConditionMet(date -> date.before(beforeThisDate()), entity, um);
    }

    /**
     * Logs an error when the predicate holds for the author timestamp. Any exception thrown by the
     * check or the logging is swallowed, so the conversion continues.
     */
    private void logErrorWhenConditionMet(Predicate<Date> p, Commit entity, CommitUM um) {
        try {
            if (p.test(entity.getAuthorTimestamp())) {
                logger.error("Startms for commit {} is before 01/01/2000, Startms Value - {} Commit Value {}", entity.getId(), um.getStartMs(), entity.getAuthorTimestamp().getTime());
            }
        } catch (Exception e) { /* NO ACTION */}
    }

    private Date beforeThisDate() {
        // Fixed cutoff instant in epoch milliseconds; a new Date is built on every check.
        return new Date(946665000000L);
    }

    private void populateAdditionalFields(CommitUM um) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("project", project);
        fields.put("repo", repo);
        um.setAdditionalFields(fields);
    }

    private void populateOther(Commit entity, CommitUM um) {
        CommitUM.Other other = new CommitUM.Other();
        // The change log must be present. Only its line count is copied, whereas the pull-request
        // model also records files changed.
        other.setChangedLines(entity.getChangeLog().getNoOfLinesChanged());
        other.setRaw(entity);
        populateRelations(entity, other);
        um.setOther(other);
    }

    /**
     * Parents must be a non-null list, and an empty list yields an empty "parents" entry. The
     * "sha" key keeps the raw ID while parents are scoped with the same generateId as the model
     * ID, so each parent entry equals another commit model's ID, not its sha.
     */
    private void populateRelations(Commit entity, CommitUM.Other other) {
        Map<String, Object> relations = new HashMap<>();
        List<String> parents = entity.getParents()
                .stream()
                .map(parent -> generateId(parent.getId()))
                .collect(Collectors.toList());
        relations.put("sha", entity.getId());
        relations.put("parents", parents);
        other.setRelations(relations);
    }

    private void populateUrlParts(Commit entity, CommitUM um) {
        Map<String, String> urlParts = new HashMap<>();
        urlParts.put("repository", BitbucketServerUtil.generateDataId(project, repo));
        urlParts.put("sha", entity.getId());
        urlParts.put("project", project);
        urlParts.put("repo", repo);
        um.setUrlParts(urlParts);
    }

    private void populateAuthor(Commit entity, CommitUM um) {
        um.setAuthorName(entity.getAuthor().getName());
        um.setAuthorEmail(entity.getAuthor().getEmailAddress());
    }

    private String generateId(String id) {
        return BitbucketServerUtil.generateDataId(project, repo, id);
    }

    private UMWrappedEntity<CommitUM> wrappedEntity(Commit entity, CommitUM um) {
        // The version is the raw commit ID, so it changes only when the commit ID itself does.
        return new UMWrappedEntity<>(pluginId, pluginVersion, type, typeVersion, um, DataSourceTypeEnum.COMMIT)
                .setId(um.getId())
                .setVersion(entity.getId()).wrap();
    }

    public String getProject() {
        return project;
    }

    public CommitConverter setProject(String project) {
        this.project = project;
        return this;
    }

    public String getRepo() {
        return repo;
    }

    public CommitConverter setRepo(String repo) {
        this.repo = repo;
        return this;
    }
}
