/*
 * Carries the paging and filter settings for one Jira issues crawl request: an offset and page
 * size, the base URL, a last-updated date and an overlapping entity id. Each setter returns the
 * same instance, so a message can be built in one chained expression.
 */
package com.torrotro.agatha.crawlers.jira.messages;

import com.torrotro.agatha.crawlers.jira.components.constants.JiraConstants;

public class JiraIssuesCrawlMessage extends JiraCrawlMessage {
  /**
   * Paging defaults: the first page starts at offset 0 and holds up to 50 results.
   */
  private int startAt = 0;
  private int maxResults = JiraConstants.MAX_RESULTS;
  private String lastUpdatedDate;
  private String overLappingEntityId;


  public int getStartAt() {
    return startAt;
  }

  /**
   * No range check is made, so a negative or overlarge offset is stored as given.
   */
  public JiraIssuesCrawlMessage setStartAt(int startAt) {
    this.startAt = startAt;
    return this;
  }

  public int getMaxResults() {
    return maxResults;
  }

  public JiraIssuesCrawlMessage setMaxResults(int maxResults) {
    this.maxResults = maxResults;
    return this;
  }

  @Override
  public String getBaseUrl() {
    return baseUrl;
  }

  /**
   * The override narrows the return type, so chained setters stay on JiraIssuesCrawlMessage.
   */
  @Override
  public JiraIssuesCrawlMessage setBaseUrl(String baseUrl) {
    this.baseUrl = baseUrl;
    return this;
  }

  public String getLastUpdatedDate() {
    return lastUpdatedDate;
  }

  /**
   * The date stays a plain string; nothing here parses or checks its format.
   */
  public JiraIssuesCrawlMessage setLastUpdatedDate(String lastUpdatedDate) {
    this.lastUpdatedDate = lastUpdatedDate;
    return this;
  }

  public String getOverLappingEntityId() {
    return overLappingEntityId;
  }

  public JiraIssuesCrawlMessage setOverLappingEntityId(String overLappingEntityId) {
    this.overLappingEntityId = overLappingEntityId;
    return this;
  }
}
