/*
 * Wraps one pulled job with its message id, tenant and data source ids, and the credentials to
 * crawl with; the pull response holds a list of these.
 */
package com.torrotro.impact.api;

/**
 * One pulled job with the credentials of its data source.
 */
public class CrawlerMessageWithCredentials {
    private String messageId;
    private String tenantId;
    private String dataSourceId;
    /**
     * Raw BaseCrawlerMessage: Jackson reads the job into the base class with plugin fields kept
     * among its other properties, and a plugin converts it to its own subclass with convertValue,
     * as the re-typing test shows.
     */
    private BaseCrawlerMessage message;
    private CrawlerCredentialsDTO credentials;

    public String getMessageId() {
        return messageId;
    }

    public CrawlerMessageWithCredentials setMessageId(String messageId) {
        this.messageId = messageId;
        return this;
    }

    public String getTenantId() {
        return tenantId;
    }

    public CrawlerMessageWithCredentials setTenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    public CrawlerMessageWithCredentials setDataSourceId(String dataSourceId) {
        this.dataSourceId = dataSourceId;
        return this;
    }

    public BaseCrawlerMessage getMessage() {
        return message;
    }

    public CrawlerMessageWithCredentials setMessage(BaseCrawlerMessage message) {
        this.message = message;
        return this;
    }

    public CrawlerCredentialsDTO getCredentials() {
        return credentials;
    }

    public CrawlerMessageWithCredentials setCredentials(CrawlerCredentialsDTO credentials) {
        this.credentials = credentials;
        return this;
    }
}
