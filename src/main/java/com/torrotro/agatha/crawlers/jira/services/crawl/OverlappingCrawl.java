/*
 * Contract for crawls that page through responses of entities with a one-item overlap, deciding
 * after each page whether to send the next page, restart under a last-updated bound, retry with a
 * larger limit, or re-request after an overlap mismatch.
 */
package com.torrotro.agatha.crawlers.jira.services.crawl;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.jira.messages.JiraCrawlMessage;
import com.torrotro.agatha.crawlers.jira.models.dtos.Response;
import com.torrotro.agatha.crawlers.shared.models.BaseEntity;

public interface OverlappingCrawl<M extends JiraCrawlMessage, R extends Response<E>, E extends BaseEntity> {

    void handleNextMessage(M message, R response, int matchedVersions) throws CrawlerWorkException;

    String lastUpdatedDate(R response);

    void sendNextPageMessage(M message, R response) throws CrawlerWorkException;

    void sendMessageWithLastUpdatedDate(String updatedLessThan) throws CrawlerWorkException;

    void sendMessageWithGreaterMaxLimit(M message) throws CrawlerWorkException;

    void sendMessageWhenOverlappingNotEqual(M message) throws CrawlerWorkException;

    /**
     * Supplies the fresh message each of the send methods fills in and dispatches.
     */
    M newMessage() throws CrawlerWorkException;

}
