package com.torrotro.agatha.crawlers.zendesk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Common parent for the Zendesk models. Zendesk sends numeric ids; they are read as strings.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class ZendeskBaseEntity {

    private String id;

    @JsonProperty("updated_at")
    private String updatedAt;

    public String getId() {
        return id;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }
}
