/*
 * Base for the GitHub converters. It holds the plugin and type details passed to every wrapped
 * entity, plus the organization and repo that scope ids and url parts. Subclasses call generateId,
 * urlParts and additionalFields while building a record and finish with wrap. label builds a whole
 * tag record. Through S, a chain such as setOrganization(...).setRepo(...) on a CommitConverter
 * still yields a CommitConverter.
 */
package com.torrotro.agatha.crawlers.github.transform.converters;

import com.torrotro.agatha.crawlers.github.GithubUtil;
import com.torrotro.agatha.crawlers.github.transform.models.LabelUM;
import com.torrotro.agatha.crawlers.shared.transform.UMConverter;
import com.torrotro.agatha.crawlers.shared.transform.UMWrappedEntity;
import com.torrotro.impact.api.DataSourceTypeEnum;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Common part of the GitHub converters: every id is "organization/repo/key", and organization
 * and repo must be set before convert.
 *
 * @param <S> the converter itself, so the fluent setters keep its type
 */
public abstract class GithubUMConverter<T, E, S extends GithubUMConverter<T, E, S>> implements UMConverter<T, E> {
    private final String pluginId;
    private final String pluginVersion;
    private final String type;
    private final String typeVersion;
    protected String organization;
    protected String repo;

    protected GithubUMConverter(String pluginId, String pluginVersion, String type, String typeVersion) {
        this.pluginId = pluginId;
        this.pluginVersion = pluginVersion;
        this.type = type;
        this.typeVersion = typeVersion;
    }

    /**
     * The unchecked cast holds as long as each subclass names itself as S, as CommitConverter
     * does.
     */
    @SuppressWarnings("unchecked")
    public S setOrganization(String organization) {
        this.organization = organization;
        return (S) this;
    }

    @SuppressWarnings("unchecked")
    public S setRepo(String repo) {
        this.repo = repo;
        return (S) this;
    }

    /**
     * A null key gives a null id rather than a scoped one. For example, key "abc" gives
     * generateDataId(organization, repo, "abc").
     */
    protected String generateId(String key) {
        return key == null ? null : GithubUtil.generateDataId(organization, repo, key);
    }

    /**
     * A new mutable map on each call, so convert and label can add their own "sha" or "title" key
     * without touching other records.
     */
    protected Map<String, String> urlParts() {
        Map<String, String> urlParts = new HashMap<>();
        urlParts.put("repository", GithubUtil.generateDataId(organization, repo));
        urlParts.put("organization", organization);
        urlParts.put("repo", repo);
        return urlParts;
    }

    protected Map<String, Object> additionalFields() {
        Map<String, Object> fields = new HashMap<>();
        fields.put("organization", organization);
        fields.put("repo", repo);
        return fields;
    }

    /**
     * Passes the plugin and type details with the record and data source type, sets the id and
     * version, then returns what wrap() on that entity gives.
     */
    protected <U> UMWrappedEntity<U> wrap(U um, DataSourceTypeEnum dataSourceType, String id, String version) {
        return new UMWrappedEntity<>(pluginId, pluginVersion, type, typeVersion, um, dataSourceType)
                .setId(id)
                .setVersion(version).wrap();
    }

    /**
     * Both tag kinds: the id is the tag name in the repository, the version the commit it points
     * at, so a moved tag gets a new version.
     */
    protected UMWrappedEntity<LabelUM> label(String name, Date date, String commitSha, Object raw) {
        Map<String, String> urlParts = urlParts();
        urlParts.put("title", name);
        // A tag without a date gets startMs 0. The commit relation holds the commit's scoped id,
        // or null when commitSha is null.
        LabelUM um = new LabelUM()
                .setId(generateId(name))
                .setTitle(name)
                .setStartMs(date == null ? 0 : date.getTime())
                .setUrlParts(urlParts)
                .setAdditionalFields(additionalFields())
                .setOther(new LabelUM.Other()
                        .setRelations(Collections.singletonMap("commit", Collections.singletonMap("to", generateId(commitSha))))
                        .setRaw(raw));
        return wrap(um, DataSourceTypeEnum.LABEL, um.getId(), commitSha);
    }
}
