/*
 * Jackson model of a full Travis build. It holds the BaseBuild fields plus duration, trigger
 * event, previous state, pull-request details, branch, creator, and the nested job and stage
 * lists. A Build holds Jobs, and each Job can point back to a Build, so a response may nest them
 * in either direction. Unknown keys are dropped, and setters return Build for chaining.
 */
package com.torrotro.agatha.crawlers.travis.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Build extends BaseBuild {
  /**
   * An absent key leaves 0 here, as it does for pullRequestNumber, so a real 0 cannot be told
   * apart from a missing value.
   */
  private int duration;

  @JsonProperty("event_type")
  private String eventTriggerType;

  @JsonProperty("previous_state")
  private String previousState;

  @JsonProperty("pull_request_title")
  private String pullRequestTitle;

  /**
   * Stays 0 for builds whose JSON carries no pull-request number.
   */
  @JsonProperty("pull_request_number")
  private int pullRequestNumber;

  private Branch branch;

  /**
   * Stays null when the response has no jobs key, so check for null before iterating.
   */
  private List<Job> jobs;
  @JsonProperty("created_by")
  private Owner createdBy;
  /**
   * Also null when the stages key is absent.
   */
  private List<Stage> stages;

  public int getDuration() {
    return duration;
  }

  public Build setDuration(int duration) {
    this.duration = duration;
    return this;
  }

  public String getEventTriggerType() {
    return eventTriggerType;
  }

  public Build setEventTriggerType(String eventTriggerType) {
    this.eventTriggerType = eventTriggerType;
    return this;
  }

  public String getPreviousState() {
    return previousState;
  }

  public Build setPreviousState(String previousState) {
    this.previousState = previousState;
    return this;
  }

  public String getPullRequestTitle() {
    return pullRequestTitle;
  }

  public Build setPullRequestTitle(String pullRequestTitle) {
    this.pullRequestTitle = pullRequestTitle;
    return this;
  }

  public int getPullRequestNumber() {
    return pullRequestNumber;
  }

  public Build setPullRequestNumber(int pullRequestNumber) {
    this.pullRequestNumber = pullRequestNumber;
    return this;
  }

  public Branch getBranch() {
    return branch;
  }

  public Build setBranch(Branch branch) {
    this.branch = branch;
    return this;
  }

  public List<Job> getJobs() {
    return jobs;
  }

  public Build setJobs(List<Job> jobs) {
    this.jobs = jobs;
    return this;
  }

  public Owner getCreatedBy() {
    return createdBy;
  }

  public Build setCreatedBy(Owner createdBy) {
    this.createdBy = createdBy;
    return this;
  }

  public List<Stage> getStages() {
    return stages;
  }

  public Build setStages(List<Stage> stages) {
    this.stages = stages;
    return this;
  }
}
