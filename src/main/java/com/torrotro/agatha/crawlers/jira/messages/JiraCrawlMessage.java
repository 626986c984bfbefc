/*
 * Base Jira crawl message that adds a base URL to BaseCrawlerMessage; its setter returns this so
 * calls can chain.
 */
package com.torrotro.agatha.crawlers.jira.messages;

import com.torrotro.impact.api.BaseCrawlerMessage;

public class JiraCrawlMessage extends BaseCrawlerMessage<JiraCrawlMessage> {

  protected String baseUrl;

  public String getBaseUrl() {
    return baseUrl;
  }

  public JiraCrawlMessage setBaseUrl(String baseUrl) {
    this.baseUrl = baseUrl;
    return this;
  }
}
