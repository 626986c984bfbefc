/*
 * Reports the outcome of a probe job to ingestion: the probe id, the data source, the
 * per-credential results wrapped in CrawlerProbeResultVM, and the plugin and tenant ids.
 */
package com.torrotro.impact.api;

public class PushProbeUMStatusRequestVM {
    private String probeId;
    private String dataSourceId;
    /**
     * Wraps the result list rather than holding it directly, so the JSON nests it as
     * probeStatus.results.
     */
    private CrawlerProbeResultVM probeStatus;
    private String pluginId;
    private String tenantId;

    public String getProbeId() {
        return probeId;
    }

    public PushProbeUMStatusRequestVM setProbeId(String probeId) {
        this.probeId = probeId;
        return this;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    public PushProbeUMStatusRequestVM setDataSourceId(String dataSourceId) {
        this.dataSourceId = dataSourceId;
        return this;
    }

    public CrawlerProbeResultVM getProbeStatus() {
        return probeStatus;
    }

    public PushProbeUMStatusRequestVM setProbeStatus(CrawlerProbeResultVM probeStatus) {
        this.probeStatus = probeStatus;
        return this;
    }

    public String getPluginId() {
        return pluginId;
    }

    public PushProbeUMStatusRequestVM setPluginId(String pluginId) {
        this.pluginId = pluginId;
        return this;
    }

    public String getTenantId() {
        return tenantId;
    }

    public PushProbeUMStatusRequestVM setTenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }
}
