/*
 * Serves as the Travis crawler's entry point. main starts a CrawlerExecutor that creates crawler
 * instances, and each job reaches crawlItem, which asks a TravisCrawlResolver for the CrawlService
 * matching the job and runs it. A CrawlerWorkException becomes a failed CrawlerJobResult instead
 * of propagating. probe hands off to a ProbeServiceImpl built from the inherited endpoint, HTTP
 * client and username. generateNewMessage extends the base message factory so that follow-up
 * messages carry Travis identifiers over from the message that produced them.
 */
package com.torrotro.agatha.crawlers.travis;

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
import com.torrotro.agatha.crawlers.travis.components.TravisConstants;
import com.torrotro.agatha.crawlers.travis.components.TravisCrawlResolver;
import com.torrotro.agatha.crawlers.travis.messages.TravisBuildMessage;
import com.torrotro.agatha.crawlers.travis.messages.TravisJobMessage;
import com.torrotro.agatha.crawlers.travis.messages.TravisRepoMessage;
import com.torrotro.agatha.crawlers.travis.services.probe.ProbeService;
import com.torrotro.agatha.crawlers.travis.services.probe.ProbeServiceImpl;
import com.torrotro.impact.api.BaseCrawlerMessage;
import com.torrotro.impact.api.ProbeResultMetadataVM;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TravisCrawler extends AbstractHttpCrawler {
    private static final Logger logger = LoggerFactory.getLogger(TravisCrawler.class);
    /**
     * One resolver per crawler instance; it wraps a TravisCrawlFactory, which chooses the crawl by
     * the message's data key.
     */
    private final CrawlResolver<TravisCrawler> crawlResolver = new TravisCrawlResolver();

    public TravisCrawler() {
        super(TravisConstants.PLUGIN_ID, AuthenticationTypes.AUTH_TOKEN);
    }

    /**
     * Behaves like the no-argument constructor but hands the base class a function that builds the
     * IngestionApi from the mapper.
     */
    public TravisCrawler(Function<ObjectMapper, IngestionApi> ingestionApiProvider) {
        super(TravisConstants.PLUGIN_ID, AuthenticationTypes.AUTH_TOKEN, ingestionApiProvider);
    }

    @Override
    protected ObjectMapper createMapper() {
        ObjectMapper mapper = super.createMapper();
        // Makes Jackson bind an empty JSON string to null for object-typed properties instead of
        // failing, for every message read with this mapper.
        mapper.enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT);
        return mapper;
    }

    protected CrawlerJobResult crawlItem(final CrawlerJobWrapper crawlerJob) {
        try {
            // Resolution or execution may throw CrawlerWorkException, for example for an
            // unrecognised data key; its message becomes the failure text, while other exceptions
            // propagate.
            final CrawlService crawl = crawlResolver.resolve(this, crawlerJob);
            crawl.execute();
            return CrawlerJobResult.success();
        } catch (CrawlerWorkException e) {
            return CrawlerJobResult.fail(e.getMessage());
        }
    }

    protected ProbeResultMetadataVM probe(CrawlerJobWrapper crawlerJobWrapper) {
        return probeService().probe();
    }


    public static void main(String[] args) {
        // Logs any exception that escapes a thread, with its stack trace, through this class's
        // logger.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> logger.error(e.getMessage(), e));
        // The executor receives a constructor reference, so it creates the crawler instances
        // itself.
        new CrawlerExecutor(TravisCrawler::new).execute();
    }

    /**
     * Builds a new ProbeService on each call.
     */
    private ProbeService probeService() {
        return new ProbeServiceImpl(endpoint, getClient(), username);
    }

    @Override
    public <V extends BaseCrawlerMessage> V generateNewMessage(final Class<V> cls, final BaseCrawlerMessage oldMsg) throws IllegalAccessException, InstantiationException {
        // The base call creates the instance of cls from oldMsg. Each check below is independent
        // and copies fields only when both messages are that Travis type. For example, a
        // TravisJobMessage made from another TravisJobMessage keeps baseUrl, selfUrl and userName.
        // If oldMsg is not a TravisJobMessage, those fields stay as the base call left them.
        V v = super.generateNewMessage(cls, oldMsg);
        if (v instanceof TravisBuildMessage && oldMsg instanceof TravisBuildMessage) {
            TravisBuildMessage newMsg = (TravisBuildMessage) v;
            TravisBuildMessage old = (TravisBuildMessage) oldMsg;
            newMsg.setBuildId(old.getBuildId());
        }
        if(v instanceof TravisRepoMessage && oldMsg instanceof TravisRepoMessage){
            TravisRepoMessage newMsg = (TravisRepoMessage) v;
            TravisRepoMessage old = (TravisRepoMessage) oldMsg;
            // The setters return the message, which lets the calls chain.
            newMsg.setRepoName(old.getRepoName()).setRepoId(old.getRepoId());
        }
        if(v instanceof TravisJobMessage && oldMsg instanceof TravisJobMessage){
            TravisJobMessage newMsg = (TravisJobMessage) v;
            TravisJobMessage old = (TravisJobMessage) oldMsg;
            newMsg.setBaseUrl(old.getBaseUrl()).setSelfUrl(old.getSelfUrl()).setUserName(old.getUserName());
        }
        return v;
    }
}
