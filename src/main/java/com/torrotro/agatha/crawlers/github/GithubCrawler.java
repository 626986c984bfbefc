/*
 * Runs the GitHub crawler: each job goes to a resolver that picks the crawl service to execute,
 * and work failures become job results through the inherited handler. A probe checks the
 * configured endpoint and account against the API's user path. Rate limiting uses a static cache
 * of blocked credentials, shared by every instance in the JVM, whose entries lapse three minutes
 * after being written. An inherited flag also makes each thread sleep for the same three minutes
 * before its next loop. Credential switching prefers credentials the inherited filter reports as
 * available.
 */
package com.torrotro.agatha.crawlers.github;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.torrotro.agatha.AgathaConfiguration;
import com.torrotro.agatha.crawlers.AbstractHttpCrawler;
import com.torrotro.agatha.crawlers.AbstractHttpCrawlerRateLimited;
import com.torrotro.agatha.crawlers.CrawlerExecutor;
import com.torrotro.agatha.crawlers.api.IngestionApi;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.github.components.GithubConstants;
import com.torrotro.agatha.crawlers.github.components.GithubCrawlResolver;
import com.torrotro.agatha.crawlers.github.messages.GithubJobMessage;
import com.torrotro.agatha.crawlers.github.messages.GithubRepoJobMessage;
import com.torrotro.agatha.crawlers.messages.CrawlerJobResult;
import com.torrotro.agatha.crawlers.messages.CrawlerJobWrapper;
import com.torrotro.agatha.crawlers.shared.components.CrawlResolver;
import com.torrotro.agatha.crawlers.shared.components.CrawlService;
import com.torrotro.agatha.crawlers.shared.utils.ProbeUtils;
import com.torrotro.impact.api.BaseCrawlerMessage;
import com.torrotro.impact.api.CrawlerCredentialsDTO.CredentialsWrapper;
import com.torrotro.impact.api.ProbeResultMetadataVM;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import okhttp3.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GithubCrawler extends AbstractHttpCrawlerRateLimited {
    private static final Logger logger = LoggerFactory.getLogger(GithubCrawler.class);

    private final CrawlResolver<GithubCrawler> crawlResolver = new GithubCrawlResolver<>();
    //Rate limit wait time, 180 sec = 3 mins
    private static final long DEFAULT_RATE_LIMIT_WAIT = 180 * 1000L;
    /**
     * Static, so an entry written by one thread or instance is seen by all of them; each entry
     * drops out 180000 ms after it was written.
     */
    private static final LoadingCache<CredentialsWrapper, Boolean> blockedCredentials = buildCache(DEFAULT_RATE_LIMIT_WAIT);

    public GithubCrawler() {
        super("GithubPlugin", AbstractHttpCrawler.AuthenticationTypes.AUTH_USERNAME_PASSWORD);
    }

    public GithubCrawler(Function<ObjectMapper, IngestionApi> ingestionApiProvider) {
        super("GithubPlugin", AbstractHttpCrawler.AuthenticationTypes.AUTH_USERNAME_PASSWORD, ingestionApiProvider);
    }

    /**
     * Sized for the crawler thread count and the maximum number of credentials, with each entry
     * expiring rateLimitWaitTime ms after write. Because the loader returns true, a get on an
     * absent key stores true and starts that key's expiry timer.
     */
    protected static LoadingCache<CredentialsWrapper, Boolean> buildCache(long rateLimitWaitTime) {
        return CacheBuilder.newBuilder()
                .concurrencyLevel(AgathaConfiguration.getCrawlerThreads()) // set to crawler thread count
                .maximumSize(GithubConstants.MAX_NUMBER_OF_CREDENTIALS)
                .expireAfterWrite(rateLimitWaitTime, TimeUnit.MILLISECONDS)
                .build(new CacheLoader<CredentialsWrapper, Boolean>() {
                    @Override
                    public Boolean load(CredentialsWrapper key) throws Exception {
                        return true;
                    }
                });
    }

    @Override
    protected void switchCredentials(List<CredentialsWrapper> credentialsList) {
        // Keeps only the credentials the inherited filter accepts; if none are left, the full list
        // is offered again so the parent never receives an empty list.
        List<CredentialsWrapper> availableCredentials = getAvailableCredentialsStream(credentialsList).collect(Collectors.toList());
        if (!availableCredentials.isEmpty()) {
            super.switchCredentials(availableCredentials);
        } else {
            super.switchCredentials(credentialsList);
        }
    }

    @Override
    protected void executeSingleLoop() {
        // Another thread has asked every thread to pause, so this one sleeps for the full
        // rate-limit wait before crawling again; the flag is not cleared here.
        if (shouldBlockAllThreads.get()) {
            logger.warn("Got sleep request from another thread, sleeping thread for {} ms..", DEFAULT_RATE_LIMIT_WAIT);
            try {
                Thread.sleep(DEFAULT_RATE_LIMIT_WAIT);
            } catch (InterruptedException ie) {
                // Restores the interrupt status that the catch swallowed so callers can still see
                // it; the loop then goes on without finishing the sleep.
                Thread.currentThread().interrupt();
                logger.warn("Exception while trying to sleep: {}", ie);
            }
        }
        super.executeSingleLoop();
    }

    @Override
    protected ObjectMapper createMapper() {
        ObjectMapper mapper = super.createMapper();
        // Makes an empty JSON string deserialize to null for object-typed fields instead of
        // failing.
        mapper.enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT);
        return mapper;
    }

    protected CrawlerJobResult crawlItem(CrawlerJobWrapper crawlerJob) {
        try {
            // A CrawlerWorkException from either resolving or executing becomes the result built
            // by the inherited handler.
            CrawlService crawl = this.crawlResolver.resolve(this, crawlerJob);
            crawl.execute();
            return CrawlerJobResult.success();
        } catch (CrawlerWorkException e) {
            return handleCrawlerException(crawlerJob, e);
        }
    }

    protected ProbeResultMetadataVM probe(CrawlerJobWrapper crawlerJob) {
        // Endpoint and username are set first, so even a failed probe reports which account was
        // tried.
        ProbeResultMetadataVM result = new ProbeResultMetadataVM()
                .setEndpoint(endpoint.toString())
                .setUsername(username);
        Request request;
        try {
            request = new Request.Builder()
                    .url(GithubUrlHelper.probeUrl(endpoint))
                    .addHeader("Accept", GithubUrlHelper.API_VERSION_HEADER)
                    .build();
        } catch (CrawlerWorkException e) {
            logger.error(e.getMessage());
            return result
                    .setSuccess(false)
                    .setReason("Unable to build probe url: " + e.getMessage());
        }
        ProbeUtils.BasicProbeResult basicProbeResult = ProbeUtils.basicProbe(request, getClient());
        // The probe's result text is kept as the reason whether the probe succeeded or not.
        result.setReason(basicProbeResult.getResult());
        if (basicProbeResult.isSuccess()) {
            logger.info("Probe success! user/org: {}", result.getUsername());
            result.setSuccess(true);
        } else {
            logger.warn("Github probe was not successful for user/org: {}", result.getUsername());
            result.setSuccess(false);
        }
        return result;
    }

    @Override
    public <V extends BaseCrawlerMessage> V generateNewMessage(Class<V> cls, BaseCrawlerMessage oldMsg) throws IllegalAccessException, InstantiationException {
        // The parent builds the new message; the two checks below then carry GitHub-specific
        // context over from the old message when both messages have the same type.
        V v = super.generateNewMessage(cls, oldMsg);
        if (v instanceof GithubRepoJobMessage && oldMsg instanceof GithubRepoJobMessage) {
            GithubRepoJobMessage newMsg = (GithubRepoJobMessage) v;
            GithubRepoJobMessage old = (GithubRepoJobMessage) oldMsg;
            newMsg.setRepoId(old.getRepoId())
                    .setRepoName(old.getRepoName())
                    .setOrgId(old.getOrgId())
                    .setBaseUrl(old.getBaseUrl());
        }
        if (v instanceof GithubJobMessage && oldMsg instanceof GithubJobMessage) {
            GithubJobMessage newMsg = (GithubJobMessage) v;
            GithubJobMessage old = (GithubJobMessage) oldMsg;
            newMsg.setBaseUrl(old.getBaseUrl())
                    .setOrgName(old.getOrgName());
        }
        return v;
    }

    public static void main(String[] args) {
        // Uncaught exceptions on any thread are logged with their stack trace through this class's
        // logger.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> logger.error(e.getMessage(), e));
        // The executor receives the no-argument constructor as its crawler factory.
        new CrawlerExecutor(GithubCrawler::new).execute();
    }

    /**
     * The same 180000 ms is used for the cache expiry and for the pause in executeSingleLoop.
     */
    public long waitDurationForRateLimit() {
        return DEFAULT_RATE_LIMIT_WAIT;
    }

    /**
     * Hands out the static cache, so callers on any instance mark and check the same entries.
     */
    public LoadingCache<CredentialsWrapper, Boolean> getBlockedCredentials() {
        return blockedCredentials;
    }
}
