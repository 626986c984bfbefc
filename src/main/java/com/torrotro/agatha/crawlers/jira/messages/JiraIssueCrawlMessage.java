/*
 * Carries one issue's id, URL and updated value as strings on top of the inherited base URL.
 * JiraIssueCrawl fetches the issue from the URL and logs the id, and the setters return this so
 * calls chain.
 */
package com.torrotro.agatha.crawlers.jira.messages;

public class JiraIssueCrawlMessage extends JiraCrawlMessage {
  private String id;
  private String url;
  private String updated;

  public String getId() {
    return id;
  }

  public JiraIssueCrawlMessage setId (String id) {
    this.id = id;
    return this;
  }

  public String getUrl() {
    return url;
  }

  public JiraIssueCrawlMessage setUrl(String url) {
    this.url = url;
    return this;
  }

  public String getUpdated() {
    return updated;
  }

  public JiraIssueCrawlMessage setUpdated(String updated) {
    this.updated = updated;
    return this;
  }
}
