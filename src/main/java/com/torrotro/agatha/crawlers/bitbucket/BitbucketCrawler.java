/*
 * Runs a Bitbucket Cloud crawler on top of the rate-limited HTTP crawler base, which drives the
 * loop, credentials and message plumbing. Each job goes through crawlItem, where the resolver
 * picks a CrawlService and executes it, with work failures passed to the shared exception
 * handling. A static expiring cache of blocked credentials is shared by every instance in the JVM,
 * and switchCredentials prefers credentials that remain available. Before each loop pass a thread
 * sleeps for the rate-limit wait if another thread has asked all threads to block. probe checks an
 * endpoint by requesting the member teams list and needs at least one team for success.
 */
package com.torrotro.agatha.crawlers.bitbucket;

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
import com.torrotro.agatha.crawlers.bitbucket.components.BitbucketConstants;
import com.torrotro.agatha.crawlers.bitbucket.components.BitbucketCrawlResolver;
import com.torrotro.agatha.crawlers.bitbucket.messages.BitbucketJobMessage;
import com.torrotro.agatha.crawlers.bitbucket.messages.BitbucketRepoJobMessage;
import com.torrotro.agatha.crawlers.bitbucket.messages.BitbucketTeamJobMessage;
import com.torrotro.agatha.crawlers.bitbucket.models.dtos.TeamsResponse;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.messages.CrawlerJobResult;
import com.torrotro.agatha.crawlers.messages.CrawlerJobWrapper;
import com.torrotro.agatha.crawlers.shared.components.CrawlResolver;
import com.torrotro.agatha.crawlers.shared.components.CrawlService;
import com.torrotro.impact.api.BaseCrawlerMessage;
import com.torrotro.impact.api.CrawlerCredentialsDTO.CredentialsWrapper;
import com.torrotro.impact.api.ProbeResultMetadataVM;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitbucketCrawler extends AbstractHttpCrawlerRateLimited {

    private static final Logger logger = LoggerFactory.getLogger(BitbucketCrawler.class);
    /**
     * Picks the CrawlService that matches each job in crawlItem.
     */
    private final CrawlResolver<BitbucketCrawler> crawlResolver = new BitbucketCrawlResolver<>();
    /**
     * Static, so credentials marked as blocked stay blocked across all crawler instances until
     * their entry expires after the rate-limit wait.
     */
    private static final LoadingCache<CredentialsWrapper, Boolean> blockedCredentials = buildCache(BitbucketConstants.WAIT_FOR_RATE_LIMIT);

    public BitbucketCrawler() {
        super("BitbucketCloudPlugin", AbstractHttpCrawler.AuthenticationTypes.AUTH_USERNAME_PASSWORD);
    }

    public BitbucketCrawler(final Function<ObjectMapper, IngestionApi> ingestionApiProvider) {
        super("BitbucketCloudPlugin", AbstractHttpCrawler.AuthenticationTypes.AUTH_USERNAME_PASSWORD, ingestionApiProvider);
    }

    /**
     * Entries expire the given number of milliseconds after they are written, so a key counts only
     * for one wait window. The loader returns true, so calling get on an absent key both yields
     * true and inserts the key, which starts its expiry window. The concurrency level follows the
     * configured crawler thread count, and the size cap bounds how many credentials are tracked.
     */
    protected static LoadingCache<CredentialsWrapper, Boolean> buildCache(final long rateLimitWaitTime) {
        return CacheBuilder.newBuilder()
                .concurrencyLevel(AgathaConfiguration.getCrawlerThreads()).maximumSize(BitbucketConstants.MAX_NUMBER_OF_CREDENTIALS)
                .expireAfterWrite(rateLimitWaitTime, TimeUnit.MILLISECONDS)
                .build(new CacheLoader<CredentialsWrapper, Boolean>() {
                    @Override
                    public Boolean load(CredentialsWrapper key) throws Exception {
                        return true;
                    }
                });
    }

    @Override
    public void switchCredentials(final List<CredentialsWrapper> credentialsList) {
        // If filtering leaves nothing, the full list is passed on rather than an empty one, so the
        // base class always gets credentials to switch to.
        List<CredentialsWrapper> availableCredentials = getAvailableCredentialsStream(credentialsList).collect(Collectors.toList());
        if(!availableCredentials.isEmpty()) {
            super.switchCredentials(availableCredentials);
        }
        else {
            super.switchCredentials(credentialsList);
        }
    }

    @Override
    protected void executeSingleLoop() {
        // The flag is shared with the other crawler threads, so a rate limit seen by one thread
        // pauses every thread for one full wait before its next pass.
        if (shouldBlockAllThreads.get()) {
            logger.warn("Got sleep request from another thread, sleeping thread for {} ms..", BitbucketConstants.WAIT_FOR_RATE_LIMIT);
            try {
                Thread.sleep(BitbucketConstants.WAIT_FOR_RATE_LIMIT);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag that sleep cleared, so the loop code that follows
                // can still see the interruption.
                Thread.currentThread().interrupt();
                logger.warn("Exception while trying to sleep: {}", ie);
            }
        }
        super.executeSingleLoop();
    }

    @Override
    protected ObjectMapper createMapper() {
        ObjectMapper mapper = super.createMapper();
        // Empty JSON strings in Bitbucket responses deserialize to null objects instead of failing
        // to map.
        mapper.enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT);
        return mapper;
    }

    protected CrawlerJobResult crawlItem(CrawlerJobWrapper crawlerJob) {
        try {

            CrawlService crawl = crawlResolver.resolve(this, crawlerJob);
            crawl.execute();
            return CrawlerJobResult.success();

        } catch (CrawlerWorkException e) {
            // Only CrawlerWorkException is handled here. Other exceptions leave the method
            // uncaught.
            return handleCrawlerException(crawlerJob, e);
        }
    }

    protected ProbeResultMetadataVM probe(CrawlerJobWrapper crawlerJobWrapper) {
        // Endpoint and username are filled in up front, so every return path reports them whether
        // or not the probe succeeds.
        ProbeResultMetadataVM resultBuilder = new ProbeResultMetadataVM().setEndpoint(endpoint.toString()).setUsername(username);

        Request request;
        try {
            // A malformed endpoint returns a failed result without making any request.
            request = new Request.Builder().url(BitbucketUrlHelper.probeUrl(this.getEndpoint())).build();
        } catch (MalformedURLException e) {
            logger.warn("Cannot construct Bitbucket probe URL!");
            return resultBuilder.setSuccess(false).setReason(e.getMessage());
        }

        // try-with-resources closes the response, and its body, on every path.
        try (Response response = getClient().newCall(request).execute()) {
            if (isProbeSuccessfull(response)) {
                return resultBuilder.setSuccess(true);
            } else {
                logger.warn("Bitbucket probe was not successful for user: {}", username);
                // A reply of 2xx with no teams also lands here, so its reason shows a success
                // status code.
                return resultBuilder.setSuccess(false).setReason("Status: " + response.code());
            }
        } catch (IOException e) {
            logger.warn("Bitbucket probe was not successful for user: {}", username);
            return resultBuilder.setSuccess(false).setReason(e.getMessage());
        }
    }

    /**
     * Success needs both a 2xx status and a non-empty team list in the parsed body. A parse
     * failure throws IOException, which probe turns into a failed result.
     */
    private boolean isProbeSuccessfull(Response response) throws IOException  {
        if (response.isSuccessful()) {
            String content = response.body().string();
            TeamsResponse parsedProbeResponse = mapper.readValue(content, TeamsResponse.class);
            if (parsedProbeResponse.getValues() == null || parsedProbeResponse.getValues().isEmpty()) {
                logger.info("No team found for user: {}", username);
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    public <V extends BaseCrawlerMessage> V generateNewMessage(Class<V> cls, BaseCrawlerMessage oldMsg) throws IllegalAccessException, InstantiationException {
        // The base copy comes first, then each Bitbucket block copies its own fields only when
        // both the new and the old message are of that type. The checks are independent, so a
        // message that matches several types gets every matching group of fields.
        V v = super.generateNewMessage(cls, oldMsg);

        if(v instanceof BitbucketRepoJobMessage && oldMsg instanceof BitbucketRepoJobMessage) {
            BitbucketRepoJobMessage newMsg = (BitbucketRepoJobMessage)v;
            BitbucketRepoJobMessage old = (BitbucketRepoJobMessage)oldMsg;
            newMsg.setRepoId(old.getRepoId())
                .setRepoName(old.getRepoName())
                .setRepoFullName(old.getRepoFullName());
        }

        if(v instanceof BitbucketTeamJobMessage && oldMsg instanceof BitbucketTeamJobMessage) {
            BitbucketTeamJobMessage newMsg = (BitbucketTeamJobMessage) v;
            BitbucketTeamJobMessage old = (BitbucketTeamJobMessage)oldMsg;
            newMsg.setTeamName(old.getTeamName())
                    .setTeamId(old.getTeamId())
                    .setTeamDisplayName(old.getTeamDisplayName());
        }

        if(v instanceof BitbucketJobMessage && oldMsg instanceof BitbucketJobMessage) {
            BitbucketJobMessage newMsg = (BitbucketJobMessage) v;
            BitbucketJobMessage old = (BitbucketJobMessage)oldMsg;

            newMsg.setBaseUrl(old.getBaseUrl());
        }

        return v;
    }

    public static void main(String[] args) {
        // Logs any uncaught exception from any thread before CrawlerExecutor builds crawlers
        // through the no-argument constructor.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> logger.error(e.getMessage(), e));

        (new CrawlerExecutor(BitbucketCrawler::new)).execute();
    }

    public long waitDurationForRateLimit() {
        return BitbucketConstants.WAIT_FOR_RATE_LIMIT;
    }

    public LoadingCache<CredentialsWrapper, Boolean> getBlockedCredentials() {
        return blockedCredentials;
    }
}
