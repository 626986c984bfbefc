/*
 * Abstract base for crawler integration tests. Each subclass supplies its crawler and three
 * credential packages (single, multiple and wrong). The constructor sets environment variables
 * through the EnvironmentVariables rule and checks that they are visible. setUp starts an
 * in-process gRPC stub service named after the data source type. Helpers build push requests whose
 * JSON bodies use the crawler's mapper. tearDown stops the server, shuts down the crawler and
 * empties the stub's key-value store.
 */
package com.torrotro.agatha.crawlers.integration;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.gax.grpc.testing.InProcessServer;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.torrotro.agatha.AgathaConfiguration;
import com.torrotro.agatha.crawlers.messages.BaseProbeMessage;
import com.torrotro.agatha.crawlers.messages.CrawlerDataSourceDetails;
import com.torrotro.agatha.crawlers.messages.CrawlerJobMetadata;
import com.torrotro.agatha.crawlers.messages.CrawlerMessage;
import com.torrotro.agatha.service.grpc.CrawlerApiServiceTestStub;
import com.torrotro.agatha.shared.grpc.services.DataSourceType;
import com.torrotro.agatha.shared.grpc.services.ingest.CrawlerCredentialsPackage;
import com.torrotro.agatha.shared.grpc.services.ingest.CrawlerEndpointServiceGrpc;
import com.torrotro.agatha.shared.grpc.services.ingest.PushCrawlerUMMessageRequest;
import com.torrotro.agatha.shared.grpc.services.ingest.Queue;

import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.stream.StreamSupport;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.contrib.java.lang.system.EnvironmentVariables;
import org.mockito.Mockito;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// mock crawler tests
public abstract class BaseCrawlerTest {
    private static final Logger logger = LoggerFactory.getLogger(BaseCrawlerTest.class);
    public static final String API_PASSWORD_FAIL = "fail!";

    /**
     * Its name() is the in-process server name, so the crawler under test must connect with the
     * same name.
     */
    private DataSourceType dataSourceType;

    /**
     * Never assigned here; a subclass must create it before getApiEndpoint is called.
     */
    protected MockWebServer mockWebServer;

    protected PushCrawlerUMMessageRequest probeRequest;

    protected PushCrawlerUMMessageRequest crawlRequest;

    protected CrawlerMock crawler;

    protected final static double THROTTLE_FACTOR = 4d;

    protected InProcessServer<CrawlerEndpointServiceGrpc.CrawlerEndpointServiceImplBase> mockGrpcServer;

    protected CrawlerApiServiceTestStub crawlerService;

    protected CrawlerCredentialsPackage singleCredentials;

    protected CrawlerCredentialsPackage multipleCredentials;

    protected CrawlerCredentialsPackage wrongCredentials;

    protected StreamObserver streamObserver;

    /**
     * configureEnv can use environmentVariables here because field initializers run before the
     * constructor body.
     */
    public BaseCrawlerTest(DataSourceType dataSourceType) {
        this.dataSourceType = dataSourceType;
        configureEnv();
    }

    protected abstract CrawlerMock crawler();

    /**
     * The inner probe always carries tenant "testTenant" from probeMessage, whatever tenantId the
     * wrapper request is given.
     */
    protected PushCrawlerUMMessageRequest probeRequestMessage(String pluginId, String dataSourceId, Queue queue, String tenantId) throws JsonProcessingException {
        return PushCrawlerUMMessageRequest.newBuilder()
                .setPluginId(pluginId)
                .setQueue(queue)
                .setDataSourceId(dataSourceId)
                .setTenantId(tenantId)
                .setMessage(crawler().getMapper().writeValueAsString(probeMessage(new BaseProbeMessage(), pluginId, dataSourceId)))
                .build();
    }

    /**
     * The inner crawl message takes its tenant from AgathaConfiguration, not from the tenantId
     * argument.
     */
    protected PushCrawlerUMMessageRequest crawlRequestMessage(String pluginId, String dataSourceId, Queue queue, String tenantId) throws JsonProcessingException {
        return PushCrawlerUMMessageRequest.newBuilder()
                .setPluginId(pluginId)
                .setQueue(queue)
                .setDataSourceId(dataSourceId)
                .setTenantId(tenantId)
                .setMessage(crawler().getMapper().writeValueAsString(crawlMessageJson(pluginId, dataSourceId)))
                .build();
    }

    protected CrawlerMessage crawlMessageJson(String pluginId, String dataSourceId) {
        return new CrawlerMessage()
                .setTenantId(AgathaConfiguration.getTenantId())
                .setPluginId(pluginId)
                .setDataSourceDetails(new CrawlerDataSourceDetails().setDataSourceId(dataSourceId).setNetworkId(AgathaConfiguration.getNetworkId()))
                .setMetadata(new CrawlerJobMetadata().setIncremental(false).setRunTimestamp(System.currentTimeMillis()));
    }

    protected String getApiEndpoint(String protocol) {
        try {
            return new URL(protocol + "://" + mockWebServer.getHostName() + ":" + mockWebServer.getPort() + "/").toString();
        } catch (MalformedURLException e) {
            // A bad protocol string fails the test at once as an unchecked exception instead of a
            // checked one.
            throw new RuntimeException(e);
        }
    }

    static {
        System.setProperty("test-mode", "true");
    }

    @Rule
    public final EnvironmentVariables environmentVariables = new EnvironmentVariables();

    @Before
    public void setUp() throws IOException, IllegalAccessException, InstantiationException {
        // Created only while still null, so one mock serves every use within this test instance.
        if (streamObserver == null) streamObserver = Mockito.mock(StreamObserver.class);

        singleCredentials = singleCredentials();
        multipleCredentials = multipleCredentials();
        wrongCredentials = wrongCredentials();

        // A plain ObjectMapper without the Protobuf module, unlike the mapper used in the unit
        // tests.
        crawlerService = new CrawlerApiServiceTestStub(new ObjectMapper());
        // The stub's queue storage is emptied so a test never polls messages queued by an earlier
        // test.
        crawlerService.queueService.stub.clear();
        mockGrpcServer = new InProcessServer(crawlerService, dataSourceType.name());

        mockGrpcServer.start();
        logger.info("Started mock crawler endpoint service [{}]", dataSourceType.name());
    }

    private void configureEnv() {
        // The assertions below read the values back through System.getenv, so a rule that failed
        // to apply stops the test here.
        environmentVariables.set("XLINSIGHT_TENANT_ID", "testTenant");
        environmentVariables.set("XLINSIGHT_API_PASSWORD", "admin");
        environmentVariables.set("XLINSIGHT_CRAWL_YEARS_BACK", "2");
        environmentVariables.set("XLINSIGHT_CRAWLER_RETRY_DELAY_MIN", "0");

        // verify env
        Assert.assertEquals("testTenant", System.getenv("XLINSIGHT_TENANT_ID"));
        Assert.assertEquals("2", System.getenv("XLINSIGHT_CRAWL_YEARS_BACK"));
        Assert.assertEquals("0", System.getenv("XLINSIGHT_CRAWLER_RETRY_DELAY_MIN"));
        Assert.assertEquals("admin", System.getenv("XLINSIGHT_API_PASSWORD"));
    }

    protected abstract CrawlerCredentialsPackage wrongCredentials();

    protected abstract CrawlerCredentialsPackage multipleCredentials();

    protected abstract CrawlerCredentialsPackage singleCredentials();

    @After
    public void tearDown() throws IOException, InterruptedException {
        // The server is stopped and awaited before the crawler is shut down, then stored key-value
        // entries are cleared.
        mockGrpcServer.stop();
        mockGrpcServer.blockUntilShutdown();

        crawler().shutdown();

        crawlerService.keyValueStorage.getValues().clear();
    }

    protected <T extends BaseProbeMessage> T probeMessage(T probe, String pluginId, String dataSourceId) {
        probe.setTenantId("testTenant").setPluginId(pluginId)
                .setDataSourceDetails(new CrawlerDataSourceDetails().setDataSourceId(dataSourceId))
                .setMetadata(new CrawlerJobMetadata().setIncremental(false).setRunTimestamp((new java.util.Date()).getTime()));
        return probe;
    }

    protected long calculateKVStorageSize() {
        // Counts every key the stub lists under the root path "/" by streaming its Iterable
        // sequentially.
        return StreamSupport.stream(crawlerService.keyValueStorage.list("/").spliterator(), false).count();
    }
}
