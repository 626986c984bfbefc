package com.torrotro.agatha.crawlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.Cache;
import com.torrotro.agatha.crawlers.api.IngestionApi;
import com.torrotro.agatha.crawlers.exceptions.CrawlerDelayWorkException;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.messages.CrawlerJobResult;
import com.torrotro.agatha.crawlers.messages.CrawlerJobWrapper;
import com.torrotro.impact.api.CrawlerCredentialsDTO.CredentialsWrapper;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP crawler of a service with rate limits: a CrawlerDelayWorkException blocks the current
 * credentials for waitDurationForRateLimit() and re-queues the job; when no credentials are left,
 * all crawler threads pause.
 */
public abstract class AbstractHttpCrawlerRateLimited extends AbstractHttpCrawler {
    private static final Logger logger = LoggerFactory.getLogger(AbstractHttpCrawlerRateLimited.class);

    protected AbstractHttpCrawlerRateLimited(String pluginId, AuthenticationTypes authenticationType) {
        super(pluginId, authenticationType);
    }

    protected AbstractHttpCrawlerRateLimited(String pluginId, AuthenticationTypes authenticationType, Function<ObjectMapper, IngestionApi> ingestionApiProvider) {
        super(pluginId, authenticationType, ingestionApiProvider);
    }

    public abstract long waitDurationForRateLimit();

    public abstract Cache<CredentialsWrapper, Boolean> getBlockedCredentials();

    /**
     * The credentials not blocked now; getIfPresent, since the caches load true for any key.
     */
    protected Stream<CredentialsWrapper> getAvailableCredentialsStream(List<CredentialsWrapper> credentialsList) {
        return credentialsList.stream().filter(c -> getBlockedCredentials().getIfPresent(c) == null);
    }

    /**
     * A rate limit re-queues the job and acks this copy; the null result tells the loop that
     * the job is handled.
     */
    @Override
    protected CrawlerJobResult handleCrawlerException(CrawlerJobWrapper crawlerJob, CrawlerWorkException e) {
        if (!(e instanceof CrawlerDelayWorkException)) {
            return super.handleCrawlerException(crawlerJob, e);
        }
        try {
            logger.warn("{} rate limit reached, blocking credentials [user - {}] for {} ms..", getClass().getSimpleName(), username, waitDurationForRateLimit());
            getBlockedCredentials().put(new CredentialsWrapper(username, passwordOrToken), true);

            sendCrawlerTaskMessage(crawlerJob.getMessage());
            ackMessage(crawlerJob);

            if (getAvailableCredentialsStream(crawlerJob.getCredentialsPackage().getCredentials()).count() == 0) {
                logger.warn("No credentials left to use, sleeping thread for {} ms..", waitDurationForRateLimit());
                shouldBlockAllThreads.set(true);
                Thread.sleep(waitDurationForRateLimit());
                shouldBlockAllThreads.set(false);
            }
            return null;
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            logger.warn("Exception while trying to sleep: {}", ie);
        } catch (CrawlerWorkException we) {
            logger.error("Exception while sending task[{}] to queue: {}", crawlerJob.getMessage(), we);
        }
        return CrawlerJobResult.fail(e.getMessage());
    }
}
