/*
 * Abstract layer that adds the repository name and numeric id inherited by every build and job
 * message.
 */
package com.torrotro.agatha.crawlers.travis.messages;

public abstract class TravisRepoMessage extends TravisJobMessage {

  private String repoName;
  private int repoId;

  public String getRepoName() {
    return repoName;
  }

  public TravisRepoMessage setRepoName(String repoName) {
    this.repoName = repoName;
    return this;
  }

  public int getRepoId() {
    return repoId;
  }

  /**
   * Returns TravisRepoMessage, so build or job setters must come first in a chain, as in
   * setBuildId(2).setRepoId(3); the reverse order does not compile.
   */
  public TravisRepoMessage setRepoId(int repoId) {
    this.repoId = repoId;
    return this;
  }

}
