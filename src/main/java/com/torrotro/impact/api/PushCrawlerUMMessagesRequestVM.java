/*
 * Request that queues jobs for one data source, plugin, tenant and network, or sends them to the
 * dead letters when dlq is true. Elements are declared as the base class, but Jackson writes each
 * by its runtime type, so a plugin subclass goes out with its own fields.
 */
package com.torrotro.impact.api;

import java.util.List;

/**
 * Jobs to queue; with dlq set they go to the dead letters instead.
 */
public class PushCrawlerUMMessagesRequestVM {
    /**
     * False by default, so jobs go to the normal queue unless it is set.
     */
    private boolean dlq;
    private String dataSourceId;
    private String pluginId;
    private String tenantId;
    private String networkId;
    /**
     * Null until set.
     */
    private List<BaseCrawlerMessage> messages;

    public boolean isDlq() {
        return dlq;
    }

    public PushCrawlerUMMessagesRequestVM setDlq(boolean dlq) {
        this.dlq = dlq;
        return this;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    public PushCrawlerUMMessagesRequestVM setDataSourceId(String dataSourceId) {
        this.dataSourceId = dataSourceId;
        return this;
    }

    public String getPluginId() {
        return pluginId;
    }

    public PushCrawlerUMMessagesRequestVM setPluginId(String pluginId) {
        this.pluginId = pluginId;
        return this;
    }

    public String getTenantId() {
        return tenantId;
    }

    public PushCrawlerUMMessagesRequestVM setTenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    public String getNetworkId() {
        return networkId;
    }

    public PushCrawlerUMMessagesRequestVM setNetworkId(String networkId) {
        this.networkId = networkId;
        return this;
    }

    public List<BaseCrawlerMessage> getMessages() {
        return messages;
    }

    public PushCrawlerUMMessagesRequestVM setMessages(List<BaseCrawlerMessage> messages) {
        this.messages = messages;
        return this;
    }
}
