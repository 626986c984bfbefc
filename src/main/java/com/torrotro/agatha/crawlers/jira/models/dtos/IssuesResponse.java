/*
 * Binds one page of issue search results, reading the JSON "issues" array into values.
 */
package com.torrotro.agatha.crawlers.jira.models.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.torrotro.agatha.crawlers.jira.models.Issue;

import java.util.List;

/**
 * A page of Jira's issue search.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IssuesResponse extends Response<Issue> {

  @JsonProperty("issues")
  private List<Issue> values;

  /**
   * getFirst and getLast index the list directly, so they need a non-empty page; an empty one
   * throws IndexOutOfBoundsException.
   */
  @Override
  public Issue getLast() {
    return values.get(values.size() - 1);
  }

  @Override
  public Issue getFirst() {
    return values.get(0);
  }

  @Override
  public List<Issue> getValues() {
    return values;
  }

  @Override
  public void setValues(List<Issue> values) {
    this.values = values;
  }
}
