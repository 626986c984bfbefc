/*
 * Fetches a single Jira issue named by the message's URL and converts it into a list of tickets.
 * It attaches the issue's raw JSON as a map to the first ticket and saves the list through
 * TicketRepository. execute only fetches and then delegates to save, which converts, parses the
 * raw content and stores, in that order.
 */
package com.torrotro.agatha.crawlers.jira.services.crawl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.jira.JiraCrawler;
import com.torrotro.agatha.crawlers.jira.components.helpers.JiraUrlHelper;
import com.torrotro.agatha.crawlers.jira.messages.JiraIssueCrawlMessage;
import com.torrotro.agatha.crawlers.jira.models.Issue;
import com.torrotro.agatha.crawlers.jira.repository.TicketRepository;
import com.torrotro.agatha.crawlers.jira.um.converters.IssueListConverter;
import com.torrotro.agatha.crawlers.jira.um.models.Ticket;
import com.torrotro.agatha.crawlers.shared.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.shared.repository.KeyValueRepository;
import com.torrotro.agatha.crawlers.shared.transform.UMConverter;
import com.torrotro.agatha.crawlers.shared.transform.UMWrappedEntity;
import com.torrotro.impact.api.BaseCrawlerMessage;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraIssueCrawl extends JiraBaseCrawl<JiraIssueCrawlMessage> {
  private static final Logger logger = LoggerFactory.getLogger(JiraIssueCrawl.class);
  /**
   * One shared TypeReference, so each save parses the raw content into a plain string-keyed map.
   */
  private static final TypeReference<Map<String, Object>> mapTypeRef = new TypeReference<Map<String, Object>>() {};

  private final UMConverter<List<Ticket>, Issue> converter;
  private final KeyValueRepository<List<Ticket>> repository;

  public JiraIssueCrawl(JiraCrawler crawler, JiraIssueCrawlMessage message,
                        BaseCrawlerMessage dataMessage, ObjectMapper mapper) {
    super(crawler, message, dataMessage);
    // The story-points field name comes from the STORY_POINTS_FIELD environment variable when the
    // object is constructed; if that variable is unset, null is passed to the converter.
    this.converter = new IssueListConverter(message.getPluginId(), "v1", "TICKET", "v1",
            System.getenv("STORY_POINTS_FIELD"), mapper);
    this.repository = new TicketRepository(crawler, dataMessage);
  }

  @Override
  public void execute() throws CrawlerWorkException {
    logger.debug("Process JiraIssueCrawlMessage for endpoint {} issue {}", message.getUrl(), message.getId());
    CrawledDataWrappedResponse<Issue> crawlResponse =
            responseFetcher.fetchEntity(Issue.class, JiraUrlHelper.issueURL(message.getUrl()));
    // The save result is discarded; failures surface only as CrawlerWorkException.
    save(crawlResponse);
  }

  private boolean save(CrawledDataWrappedResponse<Issue> crawlResponse) throws CrawlerWorkException {
    final UMWrappedEntity<List<Ticket>> umData = this.converter.convert(crawlResponse.getEntity());
    try {
      Map<String, Object> raw = crawler.getMapper().readValue(crawlResponse.getContent(), mapTypeRef);
      // Needs the converted list to hold at least one ticket; an empty list throws
      // IndexOutOfBoundsException here.
      umData.getData().get(0).getOther().setRaw(raw);
    } catch (IOException e) {
      // A parse failure aborts the save, so nothing is stored for this issue.
      throw new CrawlerWorkException(e);
    }

    return repository.save(umData);
  }
}
