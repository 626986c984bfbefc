/*
 * Adds a build id to the repository and crawl settings, for messages about one build.
 */
package com.torrotro.agatha.crawlers.travis.messages;

public class TravisBuildMessage extends TravisBuildsMessage {

  private int buildId;

  public int getBuildId() {
    return buildId;
  }

  /**
   * Returns TravisBuildMessage, so call setJobId before this in a chain on a job message.
   */
  public TravisBuildMessage setBuildId(int buildId) {
    this.buildId = buildId;
    return this;
  }

}
