/*
 * Turns a Travis build-like entity into a BuildUM and wraps it with plugin and type identity for
 * the BUILD data source. convert fills the model in a fixed order: the common top-level fields,
 * then the subclass hook populateOther, then the organization and repo map and the URL parts. It
 * then wraps the model, using the entity's update time as the version. The organization is mutable
 * state that is set through setOrganization and read during conversion. It must therefore be set
 * before convert for those maps to carry it, and every convert call on one instance uses the same
 * value.
 */
package com.torrotro.agatha.crawlers.travis.transform.converters;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.shared.PluginConstants;
import com.torrotro.agatha.crawlers.shared.transform.UMConverter;
import com.torrotro.agatha.crawlers.shared.transform.UMWrappedEntity;
import com.torrotro.agatha.crawlers.travis.TravisUtil;
import com.torrotro.agatha.crawlers.travis.models.BaseBuild;
import com.torrotro.agatha.crawlers.travis.transform.models.BuildUM;
import com.torrotro.impact.api.DataSourceTypeEnum;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseBuildConverter<B extends BaseBuild> implements UMConverter<BuildUM, B> {

    private final String pluginId;
    private final String pluginVersion;
    private final String type;
    private final String typeVersion;
    /**
     * Stored as the "type" URL part, for example "builds" or "jobs" as passed by the subclasses.
     */
    private final String entityType;

    /**
     * Stays null until setOrganization is called.
     */
    private String organization;

    protected BaseBuildConverter(String pluginId, String pluginVersion, String type, String typeVersion, String entityType) {
        this.pluginId = pluginId;
        this.pluginVersion = pluginVersion;
        this.type = type;
        this.typeVersion = typeVersion;
        this.entityType = entityType;
    }

    private void populateTopLevelFields(BuildUM build, B entity) throws CrawlerWorkException {
        // String concatenation renders the id as text, whatever its type.
        build.setId(entity.getId() + "");
        build.setTitle(entity.getNumber());
        build.setBuildType(entity.getType());
        build.setStartMs(TravisUtil.dateAsLong(entity.getStartTime()));
        build.setFinishMs(TravisUtil.dateAsLong(entity.getFinishTime()));
        // Translates the Travis state into one of the plugin's status names.
        build.setStatus(buildStatus(entity.getState()));
    }

    private void populateAdditionalFields(BuildUM build, B entity) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("organization", this.organization);
        fields.put("repo", entity.getRepository().getName());
        build.setAdditionalFields(fields);
    }

    private void populateUrlParts(BuildUM build, B entity) {
        Map<String, String> urlParts = new HashMap<>();
        // The repository part is a data id that TravisUtil builds from the organization and the
        // repository name.
        urlParts.put("repository", TravisUtil.generateDataId(this.organization, entity.getRepository().getName()));
        urlParts.put("id", entity.getId() + "");
        urlParts.put("type", entityType);
        build.setUrlParts(urlParts);
    }

    @Override
    public UMWrappedEntity<BuildUM> convert(B entity) throws CrawlerWorkException {
        BuildUM build = new BuildUM();
        // Top-level fields go first so that populateOther can read them; JobConverter relies on
        // this to fill in a missing startMs.
        populateTopLevelFields(build, entity);
        populateOther(build, entity);
        populateAdditionalFields(build, entity);
        populateUrlParts(build, entity);
        return wrappedEntity(entity, build);
    }

    protected abstract void populateOther(BuildUM build, B entity) throws CrawlerWorkException;

    /**
     * The match ignores case: "Passed" lowercases to "passed" and gives "SUCCEEDED", "canceled"
     * gives "SKIPPED", and any state not listed gives "UNKNOWN".
     */
    private String buildStatus(String state) {
        PluginConstants.BuildStatus buildStatus;
        switch (state.toLowerCase()) {
            case "created":
            case "received":
            case "queued":
                buildStatus = PluginConstants.BuildStatus.PLANNED;
                break;
            case "started":
                buildStatus = PluginConstants.BuildStatus.RUNNING;
                break;
            case "passed":
                buildStatus = PluginConstants.BuildStatus.SUCCEEDED;
                break;
            case "failed":
            case "errored":
                buildStatus = PluginConstants.BuildStatus.FAILED;
                break;
            case "canceled":
                buildStatus = PluginConstants.BuildStatus.SKIPPED;
                break;
            default:
                buildStatus = PluginConstants.BuildStatus.UNKNOWN;
        }
        // Returns the enum constant's name, so the model stores a string and not the enum.
        return buildStatus.name();
    }

    private UMWrappedEntity<BuildUM> wrappedEntity(B entity, BuildUM um) {
        // The wrapper's id is the model's id, and its version is the entity's updatedAt value.
        return new UMWrappedEntity<>(pluginId, pluginVersion, type, typeVersion, um, DataSourceTypeEnum.BUILD)
            .setId(um.getId())
            .setVersion(entity.getUpdatedAt())
            .wrap();
    }

    public String getOrganization() {
        return organization;
    }

    /**
     * Returns this so the call can be chained, for example straight after the constructor.
     */
    public BaseBuildConverter<B> setOrganization(String organization) {
        this.organization = organization;
        return this;
    }
}
