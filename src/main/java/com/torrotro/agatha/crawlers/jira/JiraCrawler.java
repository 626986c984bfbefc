/*
 * Runs Jira crawl jobs as an HTTP crawler that signs in with username and password under the Jira
 * plugin id. Each job goes to the resolver, which picks a crawl service from the job's message and
 * executes it. A CrawlerWorkException from that path becomes a failed result that carries its
 * message. Probes build a probe service from the crawler's endpoint, username, mapper and HTTP
 * client, then probe a single issue. The entry point installs a logging handler for uncaught
 * exceptions and gives this class's constructor to the executor.
 */
package com.torrotro.agatha.crawlers.jira;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.agatha.crawlers.AbstractHttpCrawler;
import com.torrotro.agatha.crawlers.CrawlerExecutor;
import com.torrotro.agatha.crawlers.api.IngestionApi;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.jira.components.constants.JiraConstants;
import com.torrotro.agatha.crawlers.jira.components.resolvers.JiraCrawlResolver;
import com.torrotro.agatha.crawlers.jira.services.probe.ProbServiceImpl;
import com.torrotro.agatha.crawlers.jira.services.probe.ProbeService;
import com.torrotro.agatha.crawlers.messages.CrawlerJobResult;
import com.torrotro.agatha.crawlers.messages.CrawlerJobWrapper;
import com.torrotro.agatha.crawlers.shared.components.CrawlResolver;
import com.torrotro.impact.api.ProbeResultMetadataVM;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraCrawler extends AbstractHttpCrawler {

    private static final Logger logger = LoggerFactory.getLogger(JiraCrawler.class);

    /**
     * One resolver per crawler instance, reused for every job that instance crawls.
     */
    private final CrawlResolver<JiraCrawler> crawlResolver = new JiraCrawlResolver<>();

    public JiraCrawler() {
        super(JiraConstants.PLUGIN_ID, AbstractHttpCrawler.AuthenticationTypes.AUTH_USERNAME_PASSWORD);
    }

    /**
     * Lets the caller decide how the ingestion API is built from the mapper; the other constructor
     * passes no such function to the superclass.
     */
    public JiraCrawler(Function<ObjectMapper, IngestionApi> ingestionApiProvider) {
        super(JiraConstants.PLUGIN_ID, AbstractHttpCrawler.AuthenticationTypes.AUTH_USERNAME_PASSWORD, ingestionApiProvider);
    }

    @Override
    protected CrawlerJobResult crawlItem(CrawlerJobWrapper crawlerJob) {
        try {
            return executeCrawl(crawlerJob);
        } catch (CrawlerWorkException e) {
            return CrawlerJobResult.fail(e.getMessage());
        }
    }

    @Override
    protected ProbeResultMetadataVM probe(CrawlerJobWrapper crawlerJob) {
        return probeService().probeOnIssue();
    }

    public static void main(String[] args) {
        // Registered before the executor starts, so exceptions on threads that have no handler of
        // their own are logged with their stack trace.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> logger.error(e.getMessage(), e));
        new CrawlerExecutor(JiraCrawler::new).execute();
    }

    private CrawlerJobResult executeCrawl(CrawlerJobWrapper crawlerJob) throws CrawlerWorkException {
        // Success is returned only when both resolve and execute finish without throwing.
        crawlResolver.resolve(this, crawlerJob).execute();
        return CrawlerJobResult.success();
    }

    private ProbeService probeService() {
        // A new probe service is built on every probe.
        return new ProbServiceImpl(endpoint, username, mapper, getClient());
    }

}
