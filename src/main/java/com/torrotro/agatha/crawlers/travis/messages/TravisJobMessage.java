/*
 * Root of the Travis crawler message chain, holding the crawl settings shared by every subclass:
 * page limit, API base URL, target URL, the message's own URL and a user name. Each setter here
 * returns the object typed as TravisJobMessage. In a chained call, any subclass setter must
 * therefore come before these, because after one of them the static type no longer offers the
 * subclass methods.
 */
package com.torrotro.agatha.crawlers.travis.messages;

import com.torrotro.impact.api.BaseCrawlerMessage;

public class TravisJobMessage extends BaseCrawlerMessage<TravisJobMessage> {

  /**
   * Used unless setLimit is called; setLimit stores zero or negative values as given.
   */
  private int limit = 10; // default value
  private String baseUrl;
  private String url;
  private String selfUrl;
  private String userName;

  public int getLimit() {
    return limit;
  }

  public TravisJobMessage setLimit(int limit) {
    this.limit = limit;
    return this;
  }

  public String getBaseUrl() {
    return baseUrl;
  }

  public TravisJobMessage setBaseUrl(String baseUrl) {
    this.baseUrl = baseUrl;
    return this;
  }

  public String getUrl() {
    return url;
  }

  public TravisJobMessage setUrl(String url) {
    this.url = url;
    return this;
  }

  public String getSelfUrl() {
    return selfUrl;
  }

  public TravisJobMessage setSelfUrl(String selfUrl) {
    this.selfUrl = selfUrl;
    return this;
  }

  public String getUserName() {
    return userName;
  }

  public TravisJobMessage setUserName(String userName) {
    this.userName = userName;
    return this;
  }
}
