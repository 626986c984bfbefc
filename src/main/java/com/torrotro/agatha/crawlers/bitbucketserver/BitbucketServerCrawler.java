/*
 * Runs a Bitbucket Server crawler on top of AbstractHttpCrawler, using username and password
 * authentication. main hands a constructor reference to CrawlerExecutor. Each job goes to a
 * resolver that picks a CrawlService to execute, and probe checks credentials by asking the server
 * for at most one readable repository. Work failures arrive as CrawlerWorkException and become
 * failed job results instead of being thrown. generateNewMessage copies Bitbucket routing fields
 * from a parent message into a follow-up message, so child jobs keep the base URL and repository
 * identity.
 */
package com.torrotro.agatha.crawlers.bitbucketserver;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.agatha.crawlers.AbstractHttpCrawler;
import com.torrotro.agatha.crawlers.CrawlerExecutor;
import com.torrotro.agatha.crawlers.api.IngestionApi;
import com.torrotro.agatha.crawlers.bitbucketserver.components.BitbucketServerCrawlResolver;
import com.torrotro.agatha.crawlers.bitbucketserver.components.CrawlResolver;
import com.torrotro.agatha.crawlers.bitbucketserver.components.CrawlService;
import com.torrotro.agatha.crawlers.bitbucketserver.messages.BitbucketServerJobMessage;
import com.torrotro.agatha.crawlers.bitbucketserver.messages.BitbucketServerRepoJobMessage;
import com.torrotro.agatha.crawlers.bitbucketserver.models.dtos.ReposResponse;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.messages.CrawlerJobResult;
import com.torrotro.agatha.crawlers.messages.CrawlerJobWrapper;
import com.torrotro.impact.api.BaseCrawlerMessage;
import com.torrotro.impact.api.ProbeResultMetadataVM;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.function.Function;

import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main crawler class
 */
public class BitbucketServerCrawler extends AbstractHttpCrawler {

    private static final Logger logger = LoggerFactory.getLogger(BitbucketServerCrawler.class);

    /**
     * Lists only repositories the user can read, capped at one, which is enough for probe to tell
     * access to something from access to nothing.
     */
    private static final String AUTHORIZED_REPOS = "/rest/api/1.0/repos?permission=REPO_READ&limit=1";
    /**
     * Built in both constructors; maps each incoming job to the CrawlService that performs it.
     */
    private final CrawlResolver<BitbucketServerCrawler> crawlResolver;

    @SuppressWarnings("WeakerAccess")
    public BitbucketServerCrawler() {
        super("BitbucketServerPlugin", AbstractHttpCrawler.AuthenticationTypes.AUTH_USERNAME_PASSWORD);
        crawlResolver = new BitbucketServerCrawlResolver();
    }

    /**
     * Lets the caller supply how the IngestionApi is built from the ObjectMapper, instead of the
     * base class default.
     */
    @SuppressWarnings("WeakerAccess")
    public BitbucketServerCrawler(Function<ObjectMapper, IngestionApi> ingestionApiProvider) {
        super("BitbucketServerPlugin", AbstractHttpCrawler.AuthenticationTypes.AUTH_USERNAME_PASSWORD, ingestionApiProvider);
        crawlResolver = new BitbucketServerCrawlResolver();
    }

    @Override
    protected ObjectMapper createMapper() {
        ObjectMapper mapper = super.createMapper();
        // JSON empty strings become null for object-typed fields instead of failing
        // deserialization.
        mapper.enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT);
        return mapper;
    }

    @Override
    protected CrawlerJobResult crawlItem(CrawlerJobWrapper crawlerJob) {
        try {
            CrawlService crawl = crawlResolver.resolve(this, crawlerJob);
            crawl.execute();
            return CrawlerJobResult.success();
        } catch (CrawlerWorkException e) {
            return CrawlerJobResult.fail(e.getMessage());
        }
    }

    @Override
    protected ProbeResultMetadataVM probe(CrawlerJobWrapper crawlerJob) {
        final ProbeResultMetadataVM result = new ProbeResultMetadataVM()
            .setEndpoint(endpoint.toString())
            .setUsername(username);

        Request probeRequest;
        try {
            URL url = new URL(getEndpoint(), AUTHORIZED_REPOS);
            probeRequest = new Request.Builder().url(url).build();
        } catch (MalformedURLException e) {
            logger.warn("Cannot construct BitbucketServer probe URL!");
            return result.setSuccess(false).setReason(e.getMessage());
        }

        // try-with-resources closes the response; network errors and JSON parse errors from
        // isProbeSuccessful both land in the IOException handler.
        try (Response response = getClient().newCall(probeRequest).execute()) {
            if (isProbeSuccessful(response)) {
                return result.setSuccess(true);
            }
            logger.warn("BitbucketServer probe was not successful for user: {}", username);
            // Reached for a non-2xx status and also for a 2xx with no repositories, so an empty
            // repo list reports as "Status: 200".
            return result.setSuccess(false).setReason("Status: " + response.code());

        } catch (IOException e) {
            logger.warn("BitbucketServer probe was not successful for user: {}", username);
            return result.setSuccess(false).setReason(e.getMessage());
        }
    }

    /**
     * Success needs both a 2xx status and a non-empty parsed ReposResponse; the body is read only
     * for 2xx responses.
     */
    private boolean isProbeSuccessful(Response response) throws IOException {
        if (response.isSuccessful()) {
            String content = response.body().string() ;

            ReposResponse parsedProbeResponse = mapper.readValue(content, ReposResponse.class);
            if (parsedProbeResponse.isEmpty()) {
                logger.info("No repos found for user: {}", username);
                return false;
            }
            return true;
        }
        return false;
    }

    public static void main(String[] args) {
        // Logs uncaught exceptions from any thread instead of leaving them to the default handler.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> logger.error(e.getMessage(), e));
        new CrawlerExecutor(BitbucketServerCrawler::new).execute();
    }

    @Override
    public <V extends BaseCrawlerMessage> V generateNewMessage(Class<V> cls, BaseCrawlerMessage oldMsg) throws IllegalAccessException, InstantiationException {
        // The base class creates the message; this override then adds the Bitbucket-specific
        // fields.
        V v = super.generateNewMessage(cls, oldMsg);

        if (v instanceof BitbucketServerJobMessage && oldMsg instanceof BitbucketServerJobMessage) {
            BitbucketServerJobMessage newMsg = (BitbucketServerJobMessage)v;
            BitbucketServerJobMessage old = (BitbucketServerJobMessage)oldMsg;
            newMsg.setBaseUrl(old.getBaseUrl());
        }

        // A repo job message also carries project and repository identity, which is copied so the
        // child job targets the same repository.
        if (v instanceof BitbucketServerRepoJobMessage && oldMsg instanceof BitbucketServerRepoJobMessage) {
            BitbucketServerRepoJobMessage newMsg = (BitbucketServerRepoJobMessage)v;
            BitbucketServerRepoJobMessage old = (BitbucketServerRepoJobMessage)oldMsg;
            newMsg.setProjectId(old.getProjectId());
            newMsg.setProjectKey(old.getProjectKey());
            newMsg.setProjectName(old.getProjectName());
            newMsg.setRepoId(old.getRepoId());
            newMsg.setRepoName(old.getRepoName());
            newMsg.setRepoSlug(old.getRepoSlug());
            newMsg.setBaseUrl(old.getBaseUrl());
        }

        // The data key is the simple name of the requested class, e.g.
        // BitbucketServerRepoJobMessage.
        v.setDataKey(cls.getSimpleName());
        return v;
    }
}
