/*
 * Request body asking which of a list of artefacts, each an id with a version, are known for one
 * data source, scoped by data source type, plugin and tenant; the answer is a
 * CheckWhichUMArtefactsAreKnownResponseVM listing ArtefactIsKnownVM entries.
 */
package com.torrotro.impact.api;

import java.util.List;

public class CheckWhichUMArtefactsAreKnownRequestVM {
    /**
     * No default value: it stays null until set or read from JSON.
     */
    private List<KnownArtefactRequestDescriptionVM> artefacts;
    private String dataSourceId;
    /**
     * Jackson writes the constant's name by default, such as COMMIT.
     */
    private DataSourceTypeEnum dataSourceType;
    private String pluginId;
    private String tenantId;

    public List<KnownArtefactRequestDescriptionVM> getArtefacts() {
        return artefacts;
    }

    public CheckWhichUMArtefactsAreKnownRequestVM setArtefacts(List<KnownArtefactRequestDescriptionVM> artefacts) {
        this.artefacts = artefacts;
        return this;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    public CheckWhichUMArtefactsAreKnownRequestVM setDataSourceId(String dataSourceId) {
        this.dataSourceId = dataSourceId;
        return this;
    }

    public DataSourceTypeEnum getDataSourceType() {
        return dataSourceType;
    }

    public CheckWhichUMArtefactsAreKnownRequestVM setDataSourceType(DataSourceTypeEnum dataSourceType) {
        this.dataSourceType = dataSourceType;
        return this;
    }

    public String getPluginId() {
        return pluginId;
    }

    public CheckWhichUMArtefactsAreKnownRequestVM setPluginId(String pluginId) {
        this.pluginId = pluginId;
        return this;
    }

    public String getTenantId() {
        return tenantId;
    }

    public CheckWhichUMArtefactsAreKnownRequestVM setTenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }
}
