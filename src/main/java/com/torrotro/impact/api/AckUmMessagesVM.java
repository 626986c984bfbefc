/*
 * Carries a list of message ids with the tenant, plugin, network and data source they belong to,
 * plus a PerformaceStats value. Each setter returns this, so a request is built in one chained
 * expression, the same style ReportCrawlerLogMessageRequestVM is used with.
 */
package com.torrotro.impact.api;

import java.util.List;

public class AckUmMessagesVM {
    private String networkId;
    private String pluginId;
    private String tenantId;
    private String dataSourceId;
    private List<String> messageIds;
    private PerformaceStats performaceStats;

    public String getNetworkId() {
        return networkId;
    }

    public AckUmMessagesVM setNetworkId(String networkId) {
        this.networkId = networkId;
        return this;
    }

    public String getPluginId() {
        return pluginId;
    }

    public AckUmMessagesVM setPluginId(String pluginId) {
        this.pluginId = pluginId;
        return this;
    }

    public String getTenantId() {
        return tenantId;
    }

    public AckUmMessagesVM setTenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    public AckUmMessagesVM setDataSourceId(String dataSourceId) {
        this.dataSourceId = dataSourceId;
        return this;
    }

    public List<String> getMessageIds() {
        return messageIds;
    }

    /**
     * The caller's list is stored by reference, so later changes to it show in this request.
     */
    public AckUmMessagesVM setMessageIds(List<String> messageIds) {
        this.messageIds = messageIds;
        return this;
    }

    public PerformaceStats getPerformaceStats() {
        return performaceStats;
    }

    public AckUmMessagesVM setPerformaceStats(PerformaceStats performaceStats) {
        this.performaceStats = performaceStats;
        return this;
    }
}
