package com.torrotro.agatha.crawlers.travis.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Only carried in the raw build data, so its fields are read and written by Jackson alone.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Commit {
    @JsonProperty("id")
    private Long id;

    @JsonProperty("sha")
    private String sha;

    @JsonProperty("ref")
    private String ref;

    @JsonProperty("message")
    private String message;

    @JsonProperty("compare_url")
    private String compareUrl;

    @JsonProperty("committed_at")
    private String committedAt;
}
