/*
 * Holds the jobs array of a jobs response as Job objects, and skips unknown keys.
 */
package com.torrotro.agatha.crawlers.travis.models.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.torrotro.agatha.crawlers.travis.models.Job;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JobsResponse extends CollectionResponse {

  /**
   * Null when the key is absent. There is no isEmpty helper as in BuildsResponse, so callers must
   * check for null themselves.
   */
  @JsonProperty("jobs")
  private List<Job> jobs;

  public List<Job> getJobs() {
    return jobs;
  }

  public JobsResponse setJobs(List<Job> jobs) {
    this.jobs = jobs;
    return this;
  }
}
