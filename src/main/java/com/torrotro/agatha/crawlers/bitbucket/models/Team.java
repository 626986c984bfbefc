/*
 * Holds a Bitbucket team read from JSON, with its links from LinkedEntity. Unknown fields are
 * skipped and display_name maps to displayName. Setters return this so they chain.
 */
package com.torrotro.agatha.crawlers.bitbucket.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Team extends LinkedEntity {
    private String username;
    @JsonProperty("display_name")
    private String displayName;
    /**
     * Kept as the plain string from the JSON.
     */
    private String uuid;

    public String getUsername() {
        return username;
    }

    public Team setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Team setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public String getUuid() {
        return uuid;
    }

    public Team setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }
}
