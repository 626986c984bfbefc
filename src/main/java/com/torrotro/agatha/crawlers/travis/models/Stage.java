package com.torrotro.agatha.crawlers.travis.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Only carried in the raw build data, so its fields are read and written by Jackson alone.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Stage {
    @JsonProperty("id")
    private Integer id;

    @JsonProperty("number")
    private Integer number;

    @JsonProperty("name")
    private String name;

    @JsonProperty("state")
    private String state;

    @JsonProperty("started_at")
    private String startTime;

    @JsonProperty("finished_at")
    private String finishTime;
}
