/*
 * Immutable bundle for one pulled job, passed around as a single value so the queue message id
 * stays paired with the tenant, message and credentials it arrived with; every field is set once
 * in the constructor.
 */
package com.torrotro.agatha.crawlers.messages;

import com.torrotro.impact.api.BaseCrawlerMessage;
import com.torrotro.impact.api.CrawlerCredentialsDTO;

/**
 * One pulled job: its queue id, tenant, message and the credentials of its data source.
 */
public class CrawlerJobWrapper {
    private final String messageId;
    private final String tenantId;
    private final BaseCrawlerMessage message;
    private final CrawlerCredentialsDTO credentialsPackage;

    public CrawlerJobWrapper(String messageId, String tenantId, BaseCrawlerMessage message, CrawlerCredentialsDTO credentialsPackage) {
        this.messageId = messageId;
        this.tenantId = tenantId;
        this.message = message;
        this.credentialsPackage = credentialsPackage;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public BaseCrawlerMessage getMessage() {
        return message;
    }

    public CrawlerCredentialsDTO getCredentialsPackage() {
        return credentialsPackage;
    }

    @Override
    public String toString() {
        // The credentials package is left out of this text, so logging a wrapper never prints the
        // data source's credentials.
        return "CrawlerJobWrapper{messageId=" + messageId + ", tenantId=" + tenantId + ", message=" + message + "}";
    }
}
