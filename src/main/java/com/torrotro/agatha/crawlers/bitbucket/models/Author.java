package com.torrotro.agatha.crawlers.bitbucket.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A commit author ("raw" is "Name <email>") or a pull request user (display name).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Author {
    private String raw;
    @JsonProperty("display_name")
    private String displayName;

    public String getRaw() {
        return raw;
    }

    public Author setRaw(String raw) {
        this.raw = raw;
        return this;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Author setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }
}
