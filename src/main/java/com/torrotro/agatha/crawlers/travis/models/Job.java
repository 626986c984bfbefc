/*
 * Jackson model of a single Travis job. It shares id, state, the isNotBuilding check and the other
 * build fields with BaseBuild, and adds its parent build, queue, creation time, log and stage.
 */
package com.torrotro.agatha.crawlers.travis.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Job extends BaseBuild {
    private Build build;
    private String queue;
    @JsonProperty("created_at")
    private String createdAt;

    /**
     * Never read from or written to JSON. It stays null until setLog is called, so a log must be
     * attached after the job is read.
     */
    @JsonIgnore
    private Log log;
    private Stage stage;

    public Build getBuild() {
        return build;
    }

    public Job setBuild(Build build) {
        this.build = build;
        return this;
    }

    public String getQueue() {
        return queue;
    }

    public Job setQueue(String queue) {
        this.queue = queue;
        return this;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public Job setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
        return this;
    }

    public Log getLog() {
        return log;
    }

    public Job setLog(Log log) {
        this.log = log;
        return this;
    }

    public Stage getStage() {
        return stage;
    }

    public Job setStage(Stage stage) {
        this.stage = stage;
        return this;
    }

}
