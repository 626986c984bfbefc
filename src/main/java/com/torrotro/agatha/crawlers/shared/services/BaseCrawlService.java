package com.torrotro.agatha.crawlers.shared.services;

import com.torrotro.agatha.crawlers.AbstractHttpCrawler;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.shared.components.CrawlService;
import com.torrotro.agatha.crawlers.shared.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.shared.components.ResponseFetcher;
import com.torrotro.agatha.crawlers.shared.models.PaginatedResponse;
import com.torrotro.impact.api.BaseCrawlerMessage;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Base Crawl Service class that all crawl services should extend
 *
 * @param <C> Crawler type
 * @param <T> Message type
 * @param <R> Expected response class
 */
public abstract class BaseCrawlService<C extends AbstractHttpCrawler, T extends BaseCrawlerMessage, R>
        implements CrawlService {

    private static final Logger logger = LoggerFactory.getLogger(BaseCrawlService.class);

    protected final ResponseFetcher<C> responseFetcher;
    protected final C crawler;
    protected final T message;
    protected final BaseCrawlerMessage dataMessage;
    protected final Date validDate;

    /**
     * The oldest valid date is read once here, so every check in this service uses the same
     * cutoff.
     */
    public BaseCrawlService(C crawler, T message, BaseCrawlerMessage dataMessage) {
        this.crawler = crawler;
        this.message = message;
        this.dataMessage = dataMessage;
        this.validDate = crawler.getOldestValidDate();
        this.responseFetcher = new ResponseFetcher<>(crawler);
    }

    /**
     * Lets a caller supply its own fetcher instead of the default one built on the crawler.
     */
    public BaseCrawlService(C crawler, T message, BaseCrawlerMessage dataMessage, ResponseFetcher<C> responseFetcher) {
        this.crawler = crawler;
        this.message = message;
        this.dataMessage = dataMessage;
        this.validDate = crawler.getOldestValidDate();
        this.responseFetcher = responseFetcher;
    }

    /**
     * Mutates the passed message and returns that same instance rather than a copy.
     */
    protected BaseCrawlerMessage createDataMessage(String dataKey, BaseCrawlerMessage baseCrawlerMessage) {
        baseCrawlerMessage.setDataKey(dataKey);
        return baseCrawlerMessage;
    }

    /**
     * Processes the message if it is valid. Each class implementing BaseCrawlService
     * has a parameterized R that the response is converted into; for paginated services
     * a follow-up message is sent when the response has a next page.
     *
     * @throws CrawlerWorkException if processing the message fails
     */
    @Override
    public void execute() throws CrawlerWorkException {
        // An invalid message is skipped with only a debug log. Nothing is thrown and nothing is
        // fetched.
        if (!isValid()) {
            logger.debug("message - {} is not valid.", message.toString());
            return;
        }
        CrawledDataWrappedResponse<R> response = processMessage();
        // Pagination applies only to services marked Paginated. Other services stop after one
        // response.
        if (this instanceof Paginated) {
            handlePagination(response);
        }
    }

    private void handlePagination(CrawledDataWrappedResponse<R> response) throws CrawlerWorkException {
        // A follow-up page is queued only when the entity reports another page and newMessage
        // returns non-null. The default newMessage returns null, so Paginated subclasses must
        // override it.
        if (response.getEntity() instanceof PaginatedResponse) {
            if (((PaginatedResponse) response.getEntity()).hasNext()) {
                BaseCrawlerMessage m = newMessage();
                if (null != m) {
                    crawler.sendCrawlerTaskMessage(m);
                }
            }
        }
    }

    protected List<String> filterFromEnvironment(String key) {
        if (null == System.getenv(key)) {
            return Collections.emptyList();
        }
        // Splits a comma-separated variable and trims each entry; for example "a, b" gives ["a",
        // "b"], and blank entries are dropped. An unset variable gives an empty list.
        return Arrays.stream(System.getenv(key).split(","))
                .filter(s -> (s != null && !s.trim().isEmpty()))
                .map(String::trim)
                .collect(Collectors.toList());
    }

    /**
     * A null or empty filter list accepts every value. Otherwise the value must match an entry
     * exactly, including case.
     */
    protected boolean filter(List<String> filterValues, String value) {
        return filterValues == null || filterValues.isEmpty() || filterValues.contains(value);
    }

    protected List<String> filters(String key) {
        return crawler.getFilterValues(key);
    }

    protected BaseCrawlerMessage newMessage() throws CrawlerWorkException {
        return null;
    }

    protected abstract CrawledDataWrappedResponse<R> processMessage() throws CrawlerWorkException;

    protected boolean isValid() {
        return true;
    }
}
