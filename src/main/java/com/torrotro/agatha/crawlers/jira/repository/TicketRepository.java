/*
 * Stores a converted Jira issue, which is a list of tickets, through the inherited key-value save.
 * A nested generator builds the coordinates from the wrapped entity's id and version and nothing
 * else. The result of the inherited save is logged with that version and then returned.
 */
package com.torrotro.agatha.crawlers.jira.repository;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.jira.JiraCrawler;
import com.torrotro.agatha.crawlers.jira.um.models.Ticket;
import com.torrotro.agatha.crawlers.shared.repository.BaseRepository;
import com.torrotro.agatha.crawlers.shared.transform.KeyValueCoordinatesGenerator;
import com.torrotro.agatha.crawlers.shared.transform.UMWrappedEntity;
import com.torrotro.impact.api.BaseCrawlerMessage;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TicketRepository extends BaseRepository<JiraCrawler, List<Ticket>> {
  private static final Logger logger = LoggerFactory.getLogger(TicketRepository.class);

  public TicketRepository(JiraCrawler crawler, BaseCrawlerMessage dataMessage) {
    super(crawler, dataMessage);
  }

  @Override
  public boolean save(UMWrappedEntity<List<Ticket>> umData) throws CrawlerWorkException {
    final TicketKeyValueCoordinatesGenerator<List<Ticket>> generator
      = new TicketKeyValueCoordinatesGenerator<>(umData);
    final boolean isKnown = save(umData, generator);
    logger.debug("Saved Jira Issue [version: {}]. IsKnown: {}", generator.version(), isKnown);
    return isKnown;
  }

  /**
   * Static and generic over the entity type, so it reads only id and version from any
   * UMWrappedEntity and keeps no reference to the crawler.
   */
  static class TicketKeyValueCoordinatesGenerator<E> implements KeyValueCoordinatesGenerator {
    private final UMWrappedEntity<E> umData;
    private static final String TYPE = "ticket";

    TicketKeyValueCoordinatesGenerator(UMWrappedEntity<E> umData) {
      this.umData = umData;
    }

    @Override
    public String artifactId() {
      // Prefixes the id with the type: for example, id 10042 gives "ticket-10042".
      return String.format("%s-%s", TYPE, umData.getId());
    }

    @Override
    public String version() {
      return umData.getVersion();
    }
  }
}
