/*
 * Runs a crawler process for a Zendesk endpoint, handing each crawl job to a service chosen by a
 * per-instance resolver and turning the outcome into a job result. It also checks credentials by
 * fetching the current-user resource from the endpoint and matching it against the configured
 * username. It uses the endpoint, username, mapper and HTTP client held by AbstractHttpCrawler.
 * When a new job message is derived from an old Zendesk job message, the base URL is carried
 * across. main installs a logging handler for uncaught exceptions and passes a constructor
 * reference to CrawlerExecutor.
 */
package com.torrotro.agatha.crawlers.zendesk;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.agatha.crawlers.AbstractHttpCrawler;
import com.torrotro.agatha.crawlers.CrawlerExecutor;
import com.torrotro.agatha.crawlers.api.IngestionApi;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.messages.CrawlerJobResult;
import com.torrotro.agatha.crawlers.messages.CrawlerJobWrapper;
import com.torrotro.agatha.crawlers.shared.components.CrawlResolver;
import com.torrotro.agatha.crawlers.shared.components.CrawlService;
import com.torrotro.agatha.crawlers.zendesk.components.ZendeskConstants;
import com.torrotro.agatha.crawlers.zendesk.components.ZendeskCrawlResolver;
import com.torrotro.agatha.crawlers.zendesk.messages.ZendeskJobMessage;
import com.torrotro.agatha.crawlers.zendesk.models.dtos.UserResponse;
import com.torrotro.impact.api.BaseCrawlerMessage;
import com.torrotro.impact.api.ProbeResultMetadataVM;

import java.io.IOException;
import java.util.function.Function;

import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZendeskCrawler extends AbstractHttpCrawler {

    private static final Logger logger = LoggerFactory.getLogger(ZendeskCrawler.class);
    /**
     * Built with ZendeskCrawlFactory, this resolver maps each job to the CrawlService that
     * performs it.
     */
    private final CrawlResolver<ZendeskCrawler> crawlResolver = new ZendeskCrawlResolver<>();

    public ZendeskCrawler() {
        super(ZendeskConstants.PLUGIN_ID, AbstractHttpCrawler.AuthenticationTypes.AUTH_USERNAME_PASSWORD);
    }

    /**
     * Lets the caller supply how the IngestionApi is built from an ObjectMapper; the other
     * constructor leaves that to the superclass.
     */
    public ZendeskCrawler(Function<ObjectMapper, IngestionApi> ingestionApiProvider) {
        super(ZendeskConstants.PLUGIN_ID, AbstractHttpCrawler.AuthenticationTypes.AUTH_USERNAME_PASSWORD, ingestionApiProvider);
    }

    @Override
    protected ObjectMapper createMapper() {
        final ObjectMapper mapper = super.createMapper();
        // With this Jackson feature, a JSON empty string in an object-typed field binds as null
        // instead of failing deserialization.
        mapper.enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT);
        return mapper;
    }

    /**
     * Only CrawlerWorkException becomes a failed result carrying its message; any other exception
     * from resolving or executing propagates to the caller.
     */
    protected CrawlerJobResult crawlItem(CrawlerJobWrapper crawlerJob) {
        try {
            CrawlService crawl = crawlResolver.resolve(this, crawlerJob);
            crawl.execute();
            return CrawlerJobResult.success();
        } catch (CrawlerWorkException e) {
            return CrawlerJobResult.fail(e.getMessage());
        }
    }

    private Response probeResponse() throws IOException {
        final Request request = new Request.Builder().url(ZendeskUrlHelper.probeUrl(endpoint)).build();
        return this.getClient().newCall(request).execute();
    }

    private boolean isProbeSuccessful(Response response) throws IOException {
        // A non-2xx status fails the probe without reading the body.
        if (!response.isSuccessful()) {
            return false;
        }
        // The body is mapped to UserResponse, and the probe passes only when that response reports
        // the configured username as the authenticated user; read and parse errors propagate as
        // IOException.
        final UserResponse parsedResponse = mapper.readValue(response.body().string(), UserResponse.class);
        return parsedResponse.hasAuthenticatedUser(username);

    }

    /**
     * Always returns a result with endpoint and username set, and try-with-resources closes the
     * response. A failure reason holds the HTTP status, so a 200 that names a different user is
     * reported as "Status: 200".
     */
    protected ProbeResultMetadataVM probe(CrawlerJobWrapper crawlerJob) {
        ProbeResultMetadataVM resultBuilder = new ProbeResultMetadataVM()
                .setEndpoint(endpoint.toString())
                .setUsername(username);
        try (Response response = probeResponse()) {
            if (isProbeSuccessful(response)) {
                logger.info("Probe success! User with email: {} is authenticated", username);
                return resultBuilder.setSuccess(true);
            } else {
                logger.warn("Zendesk probe was not successful, User with email: {} could not be authenticated", username);
                return resultBuilder
                        .setSuccess(false)
                        .setReason("Status: " + response.code());
            }

        } catch (IOException e) {
            // Connection errors, a malformed probe URL and Jackson parse errors are all
            // IOExceptions, so each ends here with its message as the failure reason.
            logger.error(e.getMessage());
            return resultBuilder.setSuccess(false).setReason(e.getMessage());
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <V extends BaseCrawlerMessage> V generateNewMessage(Class<V> cls, BaseCrawlerMessage oldMsg)
            throws IllegalAccessException, InstantiationException {
        V v = super.generateNewMessage(cls, oldMsg);
        // When both messages are Zendesk job messages, the base URL is copied from the old one
        // onto the new one; any other pair returns the superclass result unchanged.
        if (v instanceof ZendeskJobMessage && oldMsg instanceof ZendeskJobMessage) {
            final ZendeskJobMessage newMsg = (ZendeskJobMessage) v;
            final ZendeskJobMessage old = (ZendeskJobMessage) oldMsg;
            newMsg.setBaseUrl(old.getBaseUrl());
        }
        return v;
    }

    public static void main(String[] args) {
        // Logs any exception that escapes a thread, together with its stack trace.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> logger.error(e.getMessage(), e));
        new CrawlerExecutor(ZendeskCrawler::new).execute();
    }

}
