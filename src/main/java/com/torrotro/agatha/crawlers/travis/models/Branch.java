/*
 * Jackson model of a Travis branch, read from JSON with unknown keys skipped. Snake_case and
 * @-prefixed keys are mapped onto Java field names. Each setter returns the Branch so calls can be
 * chained.
 */
package com.torrotro.agatha.crawlers.travis.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Branch {
  private String name;
  private Repository repository;

  /**
   * A key missing from the JSON leaves this false, as it does for stillExistsOnGitHub below.
   */
  @JsonProperty("default_branch")
  private boolean isDefaultBranch;

  /**
   * Read from exists_on_github; true while the branch is still present on GitHub.
   */
  @JsonProperty("exists_on_github")
  private boolean stillExistsOnGitHub;

  @JsonProperty("@type")
  private String type;

  public String getName() {
    return name;
  }

  public Branch setName(String name) {
    this.name = name;
    return this;
  }

  public Repository getRepository() {
    return repository;
  }

  public Branch setRepository(Repository repository) {
    this.repository = repository;
    return this;
  }

  public boolean isDefaultBranch() {
    return isDefaultBranch;
  }

  public Branch setDefaultBranch(boolean defaultBranch) {
    isDefaultBranch = defaultBranch;
    return this;
  }

  public boolean isStillExistsOnGitHub() {
    return stillExistsOnGitHub;
  }

  public Branch setStillExistsOnGitHub(boolean stillExistsOnGitHub) {
    this.stillExistsOnGitHub = stillExistsOnGitHub;
    return this;
  }

  public String getType() {
    return type;
  }

  public Branch setType(String type) {
    this.type = type;
    return this;
  }

}
