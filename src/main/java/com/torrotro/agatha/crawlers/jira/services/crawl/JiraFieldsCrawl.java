/*
 * Fetches the Jira field list from the crawler's endpoint, converts it into wrapped field data,
 * saves it, and then queues the issues crawl. execute is the only entry point. An empty or missing
 * response ends the step without saving or queuing anything, so the issues crawl starts only after
 * field data has been saved.
 */
package com.torrotro.agatha.crawlers.jira.services.crawl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.jira.JiraCrawler;
import com.torrotro.agatha.crawlers.jira.components.helpers.JiraUrlHelper;
import com.torrotro.agatha.crawlers.jira.messages.JiraFieldsCrawlMessage;
import com.torrotro.agatha.crawlers.jira.messages.JiraIssuesCrawlMessage;
import com.torrotro.agatha.crawlers.jira.models.FieldModel;
import com.torrotro.agatha.crawlers.jira.models.dtos.FieldsResponse;
import com.torrotro.agatha.crawlers.jira.repository.FieldsRepository;
import com.torrotro.agatha.crawlers.jira.um.converters.FieldConverter;
import com.torrotro.agatha.crawlers.shared.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.shared.repository.KeyValueRepository;
import com.torrotro.agatha.crawlers.shared.transform.UMConverter;
import com.torrotro.impact.api.BaseCrawlerMessage;

import java.net.URL;
import java.util.List;
import java.util.Map;

public class JiraFieldsCrawl extends JiraBaseCrawl<JiraFieldsCrawlMessage> {
  private final UMConverter<Map<String, Object>, List<FieldModel>> converter;
  private final KeyValueRepository<Map<String, Object>> repository;

  public JiraFieldsCrawl(JiraCrawler crawler, JiraFieldsCrawlMessage message,
                         BaseCrawlerMessage dataMessage) {
    super(crawler, message, dataMessage);
    // The converter and repository are built once per crawl instance, and the repository reuses
    // the data message that is passed to the base class.
    this.converter = new FieldConverter(message.getPluginId(), "v1", "FIELDS", "v1");
    this.repository = new FieldsRepository(crawler, dataMessage);
  }

  @Override
  public void execute() throws CrawlerWorkException {
    URL fieldURL = JiraUrlHelper.fieldURL(crawler.getEndpoint());
    CrawledDataWrappedResponse<FieldsResponse> response = responseFetcher.wrappedListResponse(fieldURL,
            new TypeReference<List<FieldModel>>() {
            }, FieldsResponse.class);
    if (isEmpty(response)) {
      return;
    }
    // Saving comes first, so if it throws CrawlerWorkException the issues crawl is never queued.
    save(response);
    initIssuesCrawl();
  }

  private void initIssuesCrawl() throws CrawlerWorkException {
    startCrawlTask(JiraIssuesCrawlMessage.class);
  }

  private void save(CrawledDataWrappedResponse<FieldsResponse> response) throws CrawlerWorkException {
    // Only the list inside the response is converted; the raw response content is not kept.
    this.repository.save(this.converter.convert(response.getEntity().getValues()));
  }
}
