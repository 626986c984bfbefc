/*
 * Runs one crawl step for a message. execute checks isValid, calls the subclass's processMessage,
 * and, when the service implements Paginated and the response entity reports a next page, sends
 * the message built by newMessage back to the crawler as a new task. The crawler, triggering
 * message, data message, fetcher and oldest valid date are all fixed at construction. Helpers
 * build outgoing data messages and read filter lists from environment variables or crawler
 * settings.
 */
package com.torrotro.agatha.crawlers.shared.services;

import com.torrotro.agatha.crawlers.AbstractHttpCrawler;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.messages.CrawlerDataMessage;
import com.torrotro.agatha.crawlers.messages.CrawlerMessage;
import com.torrotro.agatha.crawlers.shared.components.CrawlService;
import com.torrotro.agatha.crawlers.shared.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.shared.components.ResponseFetcher;
import com.torrotro.agatha.crawlers.shared.models.PaginatedResponse;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseCrawlService<C extends AbstractHttpCrawler, T extends CrawlerMessage, R> implements CrawlService {

    private static final Logger logger = LoggerFactory.getLogger(BaseCrawlService.class);

    protected final ResponseFetcher<C> responseFetcher;
    protected final C crawler;
    protected final T message;
    protected final CrawlerDataMessage dataMessage;
    protected final Date validDate;

    public BaseCrawlService(C crawler, T message, CrawlerDataMessage dataMessage) {
        this.crawler = crawler;
        this.message = message;
        this.dataMessage = dataMessage;
        this.validDate = crawler.getOldestValidDate();
        // Without an explicit fetcher, a new one is built around the crawler; the second
        // constructor lets a caller supply its own.
        this.responseFetcher = new ResponseFetcher<>(crawler);
    }

    public BaseCrawlService(C crawler, T message, CrawlerDataMessage dataMessage, ResponseFetcher<C> responseFetcher) {
        this.crawler = crawler;
        this.message = message;
        this.dataMessage = dataMessage;
        this.validDate = crawler.getOldestValidDate();
        this.responseFetcher = responseFetcher;
    }

    /**
     * Copies tenant, plugin, metadata and data source details from the given message, so the new
     * data message keeps the same context; the JSON is stored as-is, not parsed.
     */
    protected CrawlerDataMessage createDataMessage(T message, String dataKey, String json) {
        CrawlerDataMessage dataMessage = new CrawlerDataMessage();
        dataMessage.setTenantId(message.getTenantId());
        dataMessage.setPluginId(message.getPluginId());
        dataMessage.setMetadata(message.getMetadata());
        dataMessage.setDataSourceDetails(message.getDataSourceDetails());
        dataMessage.setDataKey(dataKey);
        dataMessage.setDataValue(new CrawlerDataMessage.JsonString().setValue(json));
        return dataMessage;
    }

    @Override
    public void execute() throws CrawlerWorkException {
        if (!isValid()) {
            logger.debug("message - {} is not valid.", message.toString());
            return;
        }

        CrawledDataWrappedResponse<R> response = processMessage();

        // Pagination is opt-in by implementing Paginated; other services stop after a single
        // processMessage call.
        if (this instanceof Paginated) {
            handlePagination(response);
        }
    }

    private void handlePagination(CrawledDataWrappedResponse<R> response) throws CrawlerWorkException {
        // Stops when the entity is not a PaginatedResponse or reports no next page.
        if (!(response.getEntity() instanceof PaginatedResponse) || !((PaginatedResponse) response.getEntity()).hasNext()) {
            return;
        }

        CrawlerDataMessage m = newMessage();

        // The default newMessage returns null, so a Paginated subclass must override it for
        // another page to be queued.
        if (null != m) {
            crawler.sendCrawlerTaskMessage(m);
        }
    }

    protected List<String> filterFromEnvironment(String key) {
        if (null == System.getenv(key)) {
            return Collections.emptyList();
        }

        // Blank entries are dropped and the rest trimmed, so "a, ,b" yields "a" and "b".
        return Arrays.stream(System.getenv(key).split(","))
                .filter(s -> s != null && !s.trim().isEmpty())
                .map(String::trim)
                .collect(Collectors.toList());
    }

    /**
     * A null or empty filter list accepts every value; otherwise the value must equal one of the
     * entries exactly.
     */
    protected boolean filter(List<String> filterValues, String value) {
        return filterValues == null || filterValues.isEmpty() || filterValues.contains(value);
    }

    protected List<String> filters(String key) {
        if (null == crawler.getFilterValues(key)) {
            return Collections.emptyList();
        }

        // Copies the crawler's filters for the key into a list by index; no configured filters
        // gives an empty list.
        return IntStream.range(0, crawler.getFilterValues(key).getFilterCount())
                .mapToObj(i -> crawler.getFilterValues(key).getFilter(i))
                .collect(Collectors.toList());
    }

    protected CrawlerDataMessage newMessage() throws CrawlerWorkException {
        return null;
    }


    protected abstract CrawledDataWrappedResponse<R> processMessage() throws CrawlerWorkException;

    protected boolean isValid() {
        return true;
    }
}
