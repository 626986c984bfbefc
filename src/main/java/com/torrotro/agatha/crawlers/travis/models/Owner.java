package com.torrotro.agatha.crawlers.travis.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Only carried in the raw build data, so its fields are read and written by Jackson alone.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Owner {
    @JsonProperty("id")
    private Integer id;

    @JsonProperty("login")
    private String login;

    @JsonProperty("@type")
    private String type;

    @JsonProperty("@href")
    private String selfUrl;
}
