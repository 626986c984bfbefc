/*
 * Holds the builds array of a builds response as Build objects; other keys are skipped or handled
 * by CollectionResponse.
 */
package com.torrotro.agatha.crawlers.travis.models.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.torrotro.agatha.crawlers.travis.models.Build;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BuildsResponse extends CollectionResponse {

  @JsonProperty("builds")
  private List<Build> builds;

  /**
   * Treats a missing builds key (null) and an empty array the same way, so a single check covers
   * both.
   */
  public boolean isEmpty() {
    return (builds == null || builds.isEmpty());
  }

  public List<Build> getBuilds() {
    return builds;
  }

  public BuildsResponse setBuilds(List<Build> builds) {
    this.builds = builds;
    return this;
  }

}
