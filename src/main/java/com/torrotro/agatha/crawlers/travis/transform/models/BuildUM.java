/*
 * Mutable model of one build or job after conversion. It holds identity, title, type, timing and
 * status, maps for extra fields and URL parts, and a nested Other section for relations and raw
 * source data. Setters return the object so calls can be chained, except Other.setRaw, which
 * returns nothing.
 */
package com.torrotro.agatha.crawlers.travis.transform.models;

import com.torrotro.agatha.crawlers.shared.models.BaseUM;

import java.util.Map;

public class BuildUM extends BaseUM {

    /**
     * Text form of the source entity's id; BaseBuildConverter also uses it as the wrapper id.
     */
    private String id;
    private String title;
    private String buildType;
    /**
     * A boxed Long lets an absent time stay null; JobConverter checks startMs for null to decide
     * on its fallback.
     */
    private Long startMs;
    private Long finishMs;
    /**
     * Holds a PluginConstants.BuildStatus name such as "SUCCEEDED", as set by BaseBuildConverter.
     */
    private String status;
    private Other other;
    /**
     * When BaseBuildConverter fills this map, its keys are "organization" and "repo".
     */
    private Map<String, Object> additionalFields;
    /**
     * When BaseBuildConverter fills this map, its keys are "repository", "id" and "type".
     */
    private Map<String, String> urlParts;

    public String getId() {
        return id;
    }

    public BuildUM setId(String id) {
        this.id = id;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public BuildUM setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getBuildType() {
        return buildType;
    }

    public BuildUM setBuildType(String buildType) {
        this.buildType = buildType;
        return this;
    }

    public Long getStartMs() {
        return startMs;
    }

    public BuildUM setStartMs(Long startMs) {
        this.startMs = startMs;
        return this;
    }

    public Long getFinishMs() {
        return finishMs;
    }

    public BuildUM setFinishMs(Long finishMs) {
        this.finishMs = finishMs;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public BuildUM setStatus(String status) {
        this.status = status;
        return this;
    }

    public Other getOther() {
        return other;
    }

    public BuildUM setOther(Other other) {
        this.other = other;
        return this;
    }

    public Map<String, Object> getAdditionalFields() {
        return additionalFields;
    }

    public BuildUM setAdditionalFields(Map<String, Object> additionalFields) {
        this.additionalFields = additionalFields;
        return this;
    }

    public Map<String, String> getUrlParts() {
        return urlParts;
    }

    public BuildUM setUrlParts(Map<String, String> urlParts) {
        this.urlParts = urlParts;
        return this;
    }

    /**
     * Section specific to each converter: BuildConverter fills only raw, while JobConverter fills
     * raw and relations.
     */
    public static class Other {
        /**
         * For jobs, this holds "jobId" and "buildId".
         */
        private Map<String, String> relations;
        private Map<String, Object> raw;

        public Map<String, String> getRelations() {
            return relations;
        }

        public Other setRelations(Map<String, String> relations) {
            this.relations = relations;
            return this;
        }

        public Map<String, Object> getRaw() {
            return raw;
        }

        /**
         * Returns void, so unlike the other setters this call cannot be chained.
         */
        public void setRaw(Map<String, Object> raw) {
            this.raw = raw;
        }
    }
}
