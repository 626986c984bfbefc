/*
 * Shared base for Jira crawl services. It keeps the incoming message, the crawler and the data
 * message, and builds one response fetcher per instance. Subclasses use it to queue the next crawl
 * step or to test a fetched list response for emptiness.
 */
package com.torrotro.agatha.crawlers.jira.services.crawl;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.jira.JiraCrawler;
import com.torrotro.agatha.crawlers.jira.components.helpers.JiraResponseFetcher;
import com.torrotro.agatha.crawlers.jira.messages.JiraCrawlMessage;
import com.torrotro.agatha.crawlers.jira.models.dtos.Response;
import com.torrotro.agatha.crawlers.shared.components.CrawlService;
import com.torrotro.agatha.crawlers.shared.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.shared.models.BaseEntity;
import com.torrotro.impact.api.BaseCrawlerMessage;

public abstract class JiraBaseCrawl<M extends JiraCrawlMessage> implements CrawlService {

  protected M message;
  protected JiraCrawler crawler;
  protected BaseCrawlerMessage dataMessage;
  protected final JiraResponseFetcher<JiraCrawler> responseFetcher;

  public JiraBaseCrawl(JiraCrawler crawler, M message, BaseCrawlerMessage dataMessage) {
    this.crawler = crawler;
    this.message = message;
    this.dataMessage = dataMessage;
    this.responseFetcher = new JiraResponseFetcher<>(crawler);
  }

  /**
   * Derives the next message from the current one through the crawler, keys it by the class's
   * simple name with message key "0-start", then sends it. Reflection failures are wrapped in
   * CrawlerWorkException.
   */
  protected <C extends JiraCrawlMessage> void startCrawlTask(Class<C> nextMessageClass) throws CrawlerWorkException {
    try {
      C m = crawler.generateNewMessage(nextMessageClass, message);
      m.setDataKey(nextMessageClass.getSimpleName());
      m.setMessageKey("0-start");
      crawler.sendCrawlerTaskMessage(m);
    } catch (IllegalAccessException | InstantiationException e) {
      throw new CrawlerWorkException(e);
    }
  }

  public static <T extends Response<? extends BaseEntity>> boolean isEmpty(CrawledDataWrappedResponse<T> response) {
    // The checks run in order and short-circuit, so a null response or a null entity never reaches
    // getValues.
    return response == null
            || response.getEntity() == null
            || response.getEntity().getValues() == null
            || response.getEntity().getValues().isEmpty();
  }
}
