/*
 * Stores converted Jira field data as one key-value entry. save builds a coordinates generator
 * from the wrapped data and the crawler, hands both to the inherited save, and logs the
 * generator's version together with the known flag that the inherited call returns.
 */
package com.torrotro.agatha.crawlers.jira.repository;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.jira.JiraCrawler;
import com.torrotro.agatha.crawlers.shared.repository.BaseRepository;
import com.torrotro.agatha.crawlers.shared.transform.UMWrappedEntity;
import com.torrotro.impact.api.BaseCrawlerMessage;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FieldsRepository extends BaseRepository<JiraCrawler, Map<String, Object>> {
  private static final Logger logger = LoggerFactory.getLogger(FieldsRepository.class);

  public FieldsRepository(JiraCrawler crawler, BaseCrawlerMessage dataMessage) {
    super(crawler, dataMessage);
  }

  @Override
  public boolean save(UMWrappedEntity<Map<String, Object>> umData) throws CrawlerWorkException {
    final FieldsKeyValueCoordinatesGenerator<JiraCrawler, Map<String, Object>> generator
      = new FieldsKeyValueCoordinatesGenerator<>(umData, crawler);

    // The flag comes from BaseRepository and is passed back unchanged to the caller.
    final boolean isKnown = save(umData, generator);
    logger.debug("Saved Jira Fields [version: {}]. IsKnown: {}", generator.version(), isKnown);
    return isKnown;
  }
}
