/*
 * Reports, for one endpoint and username, whether probing with that credential succeeded, with a
 * free-text reason; CrawlerProbeResultVM lists these.
 */
package com.torrotro.impact.api;

/**
 * The outcome of probing the remote service with one credential.
 */
public class ProbeResultMetadataVM {
    private String endpoint;
    private String username;
    /**
     * A primitive, so it reads false when the JSON omits it.
     */
    private boolean success;
    /**
     * Free text; nothing here ties it to the success flag, so it may be set for success and
     * failure alike.
     */
    private String reason;

    public String getEndpoint() {
        return endpoint;
    }

    public ProbeResultMetadataVM setEndpoint(String endpoint) {
        this.endpoint = endpoint;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public ProbeResultMetadataVM setUsername(String username) {
        this.username = username;
        return this;
    }

    public boolean isSuccess() {
        return success;
    }

    public ProbeResultMetadataVM setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public String getReason() {
        return reason;
    }

    public ProbeResultMetadataVM setReason(String reason) {
        this.reason = reason;
        return this;
    }
}
