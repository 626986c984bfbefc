/*
 * Shared Jackson model for Travis build-like records. It maps snake_case and @-prefixed JSON keys
 * onto Java fields and drops unknown keys. Build and Job extend it; because it is abstract, it is
 * never deserialized as itself. Timestamps stay as the raw strings from the JSON, and the fluent
 * setters return BaseBuild, so subclass setters go first in a chain.
 */
package com.torrotro.agatha.crawlers.travis.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class BaseBuild {
  private int id;
  private String number;
  private String state;

  @JsonProperty("started_at")
  private String startTime;

  @JsonProperty("finished_at")
  private String finishTime;

  @JsonProperty("updated_at")
  private String updatedAt;

  @JsonProperty("@href")
  private String selfUrl;

  private Repository repository;

  @JsonProperty("@type")
  private String type;

  private Commit commit;

  /**
   * Ignored so that Jackson neither writes a derived notBuilding property nor expects one on
   * input. It compares state case-insensitively: "started" or "PENDING" give false, "passed" gives
   * true, and any other value counts as not building. state must be set first, because a null
   * state throws NullPointerException.
   */
  @JsonIgnore
  public boolean isNotBuilding() {
    return !state.equalsIgnoreCase("started") &&
            !state.equalsIgnoreCase("pending");
  }

  public int getId() {
    return id;
  }

  public BaseBuild setId(int id) {
    this.id = id;
    return this;
  }

  public String getNumber() {
    return number;
  }

  public BaseBuild setNumber(String number) {
    this.number = number;
    return this;
  }

  public String getState() {
    return state;
  }

  public BaseBuild setState(String state) {
    this.state = state;
    return this;
  }

  public String getStartTime() {
    return startTime;
  }

  public BaseBuild setStartTime(String startTime) {
    this.startTime = startTime;
    return this;
  }

  public String getFinishTime() {
    return finishTime;
  }

  public BaseBuild setFinishTime(String finishTime) {
    this.finishTime = finishTime;
    return this;
  }

  public String getUpdatedAt() {
    return updatedAt;
  }

  public BaseBuild setUpdatedAt(String updatedAt) {
    this.updatedAt = updatedAt;
    return this;
  }

  public String getSelfUrl() {
    return selfUrl;
  }

  public BaseBuild setSelfUrl(String selfUrl) {
    this.selfUrl = selfUrl;
    return this;
  }

  public Repository getRepository() {
    return repository;
  }

  public BaseBuild setRepository(Repository repository) {
    this.repository = repository;
    return this;
  }

  public String getType() {
    return type;
  }

  public BaseBuild setType(String type) {
    this.type = type;
    return this;
  }

  public Commit getCommit() {
    return commit;
  }

  public BaseBuild setCommit(Commit commit) {
    this.commit = commit;
    return this;
  }

}
