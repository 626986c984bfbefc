/*
 * Message aimed at one job within a build. It adds a job id to the build id, repository and crawl
 * settings it inherits.
 */
package com.torrotro.agatha.crawlers.travis.messages;

public class TravisBuildJobMessage extends TravisBuildJobsMessage {

  private int jobId;

  public int getJobId() {
    return jobId;
  }

  public TravisBuildJobMessage setJobId(int jobId) {
    this.jobId = jobId;
    return this;
  }

}
