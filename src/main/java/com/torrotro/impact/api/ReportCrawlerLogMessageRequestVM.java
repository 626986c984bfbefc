/*
 * One log line sent to ingestion, addressed by tenant, plugin, network and data source.
 */
package com.torrotro.impact.api;

/**
 * A crawler log entry reported to ingestion when the data source enables log reporting.
 */
public class ReportCrawlerLogMessageRequestVM {
    private String tenantId;
    private String pluginId;
    private String networkId;
    private String dataSourceId;
    /**
     * A free string, like curLogReportLevel in CrawlerConfig; nothing here checks its value.
     */
    private String level;
    private String message;
    /**
     * A long with no unit fixed here; it reads 0 when the JSON omits it.
     */
    private long timestamp;

    public String getTenantId() {
        return tenantId;
    }

    public ReportCrawlerLogMessageRequestVM setTenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    public String getPluginId() {
        return pluginId;
    }

    public ReportCrawlerLogMessageRequestVM setPluginId(String pluginId) {
        this.pluginId = pluginId;
        return this;
    }

    public String getNetworkId() {
        return networkId;
    }

    public ReportCrawlerLogMessageRequestVM setNetworkId(String networkId) {
        this.networkId = networkId;
        return this;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    public ReportCrawlerLogMessageRequestVM setDataSourceId(String dataSourceId) {
        this.dataSourceId = dataSourceId;
        return this;
    }

    public String getLevel() {
        return level;
    }

    public ReportCrawlerLogMessageRequestVM setLevel(String level) {
        this.level = level;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public ReportCrawlerLogMessageRequestVM setMessage(String message) {
        this.message = message;
        return this;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public ReportCrawlerLogMessageRequestVM setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }
}
