/*
 * Unit-tests the crawler's poll-and-execute loop against an in-process gRPC endpoint, once for
 * each of three plugin ids. Before each test, init builds an in-process channel and a server under
 * the same name. It wraps an anonymous AbstractHttpCrawler subclass in a Mockito spy and stores
 * JSON credentials on the test stub service. The test pushes messages into the stub's queues
 * through sendTestMessageToQueue, then calls applyCrawlerLogic, which polls, unwraps and executes
 * one job, and asserts which queue the crawler last read. tearDown closes the channel and the
 * server after each test.
 */
package com.torrotro.agatha.crawlers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.gax.grpc.testing.InProcessServer;
import com.hubspot.jackson.datatype.protobuf.ProtobufModule;
import com.torrotro.agatha.AgathaConfiguration;
import com.torrotro.agatha.crawlers.messages.BaseProbeMessage;
import com.torrotro.agatha.crawlers.messages.CrawlerDataSourceDetails;
import com.torrotro.agatha.crawlers.messages.CrawlerJobMetadata;
import com.torrotro.agatha.crawlers.messages.CrawlerJobResult;
import com.torrotro.agatha.crawlers.messages.CrawlerJobWrapper;
import com.torrotro.agatha.crawlers.messages.CrawlerMessage;
import com.torrotro.agatha.service.grpc.CrawlerApiServiceTestStub;
import com.torrotro.agatha.shared.grpc.services.ingest.CrawlerCredentials;
import com.torrotro.agatha.shared.grpc.services.ingest.CrawlerCredentialsPackage;
import com.torrotro.agatha.shared.grpc.services.ingest.CrawlerEndpointServiceGrpc;
import com.torrotro.agatha.shared.grpc.services.ingest.CrawlerProbeResult;
import com.torrotro.agatha.shared.grpc.services.ingest.PollCrawlerUMMessageResponse;
import com.torrotro.agatha.shared.grpc.services.ingest.ProbeResultMetadata;
import com.torrotro.agatha.shared.grpc.services.ingest.PushCrawlerUMMessageRequest;
import com.torrotro.agatha.shared.grpc.services.ingest.Queue;

import io.grpc.ConnectivityState;
import io.grpc.ManagedChannel;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.stub.StreamObserver;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Optional;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

@RunWith(Parameterized.class)
public class BaseCrawlerUnitTests {
    private static final Logger logger = LoggerFactory.getLogger(BaseCrawlerUnitTests.class);

    /**
     * Shared by every queued request and every message body, so the wrapper and the inner message
     * always name the same data source.
     */
    private static final String DATA_SOURCE_ID = "test";
    private static final String JOB_ERROR_MSG = "job failed";
    private static final String PROBE_ERROR_MSG = "Server could not reached!";
    private static final String API_USERNAME = "admin";
    private static final String API_PASSWORD = "admin";

    /**
     * Registered under pluginId, the same name the channel connects to, so each parameter row
     * talks to its own in-process server.
     */
    private InProcessServer<CrawlerEndpointServiceGrpc.CrawlerEndpointServiceImplBase> server;

    private CrawlerApiServiceTestStub crawlerService;

    private CrawlerCredentialsPackage crawlerCredentials;

    private String expectedFailedProbeResult;

    private ObjectMapper mapper;

    private ManagedChannel channel;

    /**
     * Raw mock that receives pushUMMessage callbacks; sendTestMessageToQueue resets it after each
     * push.
     */
    private StreamObserver observer;

    /**
     * Mockito spy, so individual steps can stub crawlItem while every other method runs for real.
     */
    public AbstractHttpCrawler crawler;

    /**
     * Used as the in-process channel and server name as well as the crawler's plugin id.
     */
    @Parameterized.Parameter(0)
    public String pluginId;

    /**
     * A supplier, not a message, so each push serializes a new message with current timestamps.
     */
    @Parameterized.Parameter(1)
    public Supplier<CrawlerMessage> messageSupplier;

    @Parameterized.Parameter(2)
    public Supplier<BaseProbeMessage> probeSupplier;

    static {
        // Set in a static block so the property exists before any test instance or crawler is
        // created.
        System.setProperty("test-mode", "true");
    }

    @Parameterized.Parameters
    public static Collection<Object[]> data() {
        // Three rows that differ only in plugin id; the suppliers pass the same id into the
        // message, so wrapper and payload agree.
        return Arrays.asList(new Object[][]{
                {"plugin-1", (Supplier<CrawlerMessage>) () -> decorateMessage(new CrawlerMessage(), "plugin-1"),
                        (Supplier<BaseProbeMessage>) () -> decorateProbe(new BaseProbeMessage(), "plugin-1")},
                {"plugin-2", (Supplier<CrawlerMessage>) () -> decorateMessage(new CrawlerMessage(), "plugin-2"),
                        (Supplier<BaseProbeMessage>) () -> decorateProbe(new BaseProbeMessage(), "plugin-2")},
                {"plugin-3", (Supplier<CrawlerMessage>) () -> decorateMessage(new CrawlerMessage(), "plugin-3"),
                        (Supplier<BaseProbeMessage>) () -> decorateProbe(new BaseProbeMessage(), "plugin-3")}
        });
    }

    private static <T extends CrawlerMessage<T>> T decorateMessage(T msg, String pluginId) {
        // The failure count starts at the configured maximum retry count and delayUntil at the
        // current time.
        msg.setTenantId("testTenant").setPluginId(pluginId)
                .setDataSourceDetails(new CrawlerDataSourceDetails().setDataSourceId(DATA_SOURCE_ID))
                .setMetadata(new CrawlerJobMetadata().setIncremental(false).setRunTimestamp((new java.util.Date()).getTime())
                        .setFailures(AgathaConfiguration.getCrawlerMaxRetry()).setDelayUntil((new Date()).getTime()));
        return msg;
    }

    private static <T extends BaseProbeMessage<T>> T decorateProbe(T probe, String pluginId) {
        // Unlike decorateMessage, this sets no failure count and no delayUntil on the metadata.
        probe.setTenantId("testTenant").setPluginId(pluginId)
                .setDataSourceDetails(new CrawlerDataSourceDetails().setDataSourceId(DATA_SOURCE_ID))
                .setMetadata(new CrawlerJobMetadata().setIncremental(false).setRunTimestamp((new java.util.Date()).getTime()));
        return probe;
    }

    @Before
    public void init() throws Exception {
        mapper = new ObjectMapper();
        mapper.registerModule(new ProtobufModule());
        // Each Parameterized run uses a new instance, so in practice every test gets its own mock
        // here.
        if (observer == null) observer = mock(StreamObserver.class);
        // create inprocess connection
        channel = InProcessChannelBuilder.forName(pluginId).directExecutor().usePlaintext(true).build();
        channel.notifyWhenStateChanged(ConnectivityState.SHUTDOWN, () -> logger.info("gRPC channel closed!"));

        // The channel must be built before this point, because the overridden setupGrpcChannel
        // reads it through BaseCrawlerUnitTests.this.
        crawler = spy(
                new AbstractHttpCrawler(pluginId, AbstractHttpCrawler.AuthenticationTypes.AUTH_USERNAME_PASSWORD) {
                    @Override
                    protected void setupGrpcChannel() {
                        ingestionEndpoint = CrawlerEndpointServiceGrpc.newBlockingStub(BaseCrawlerUnitTests.this.channel);
                    }

                    @Override
                    public void initOrUpdateClient() {
                    }

                    @Override
                    protected CrawlerJobResult crawlItem(CrawlerJobWrapper crawlerJob) {
                        // Default outcome; scrapingTests replaces it through when(...) on the spy
                        // to force failures.
                        return CrawlerJobResult.success();
                    }

                    @Override
                    protected ProbeResultMetadata.Builder probe(CrawlerJobWrapper crawlerJob) {
                        // endpoint can still be null when no credentials have been applied, so an
                        // empty string is sent instead of calling toString on null.
                        String endpointStr = "";
                        if (endpoint != null) {
                            endpointStr = endpoint.toString();
                        }
                        // Always reports a failed probe carrying PROBE_ERROR_MSG plus the current
                        // endpoint and username.
                        return ProbeResultMetadata.newBuilder().setIsSuccess(false).setReason(PROBE_ERROR_MSG).setEndpoint(endpointStr).setUsername(username);
                    }
                });
        //will eliminate retry delay from queue
        crawler.retryDelayMin = 0;

        //sleep 10ms in case the queue is empty
        crawler.sleepMs = 10;

        // initialize crawler credentials
        crawlerCredentials = CrawlerCredentialsPackage.newBuilder()
                .setEndpoint("http://localhost")
                .setBaseUiUrl("http://my-host")
                .addCredentials(CrawlerCredentials.newBuilder()
                        .setUsername(API_USERNAME)
                        .setPassword(API_PASSWORD)).build();

        // expected probe result
        expectedFailedProbeResult = crawler.mapper.writeValueAsString(CrawlerProbeResult.newBuilder()
                .addResults(ProbeResultMetadata.newBuilder().setIsSuccess(false).setReason(PROBE_ERROR_MSG).setEndpoint("http://localhost").setUsername(API_USERNAME))
                .build());

        // Uses the crawler's own mapper so the stub reads and writes JSON the same way the crawler
        // does.
        crawlerService = new CrawlerApiServiceTestStub(crawler.mapper);
        // Serialized with the local mapper, which has ProtobufModule registered so Jackson can
        // write the protobuf CrawlerCredentialsPackage.
        crawlerService.credentials = mapper.writeValueAsString(crawlerCredentials);
        server = new InProcessServer(crawlerService, pluginId);
        server.start();
        logger.info("Started mock crawler endpoint service [{}]", pluginId);
    }

    @After
    public void tearDown() throws InterruptedException {
        // The client channel is closed first, then the server is stopped and awaited so the name
        // is free before the next test.
        this.channel.shutdownNow();
        server.stop();
        server.blockUntilShutdown();
    }

    @Test
    public void scrapingTests() throws Exception {
        // The crawler must report running straight after construction, before any poll.
        assertTrue(crawler.isRunning.get());

        // Every crawlItem from here fails until restubbed, so the normal-queue job below is
        // treated as failed.
        when(crawler.crawlItem(any())).thenReturn(CrawlerJobResult.fail(JOB_ERROR_MSG));
        // send single work message in normal queue
        sendTestMessageToQueue(pluginId, Queue.NORMAL, false);

        // Poll gRPC service/queue, job is present in normal, but failed. Will send it directly in retry queue
        applyCrawlerLogic(true, true);
        // The first poll served the normal queue, where the job was placed.
        assertEquals(Queue.NORMAL, crawler.activeQueue);

        // With retryDelayMin at 0, the failed job is ready at once, so this second poll finds it
        // in the retry queue.
        applyCrawlerLogic(true, true);
        assertEquals(Queue.RETRIES, crawler.activeQueue);


        when(crawler.crawlItem(any())).thenReturn(CrawlerJobResult.success());
        // send single work message in priority queue
        sendTestMessageToQueue(pluginId, Queue.PRIORITY, false);

        // Poll gRPC service, job is priority and succeed. Nothing to move
        applyCrawlerLogic(true, true);
        // Once the normal and retry queues are empty, the new job is served from the priority
        // queue.
        assertEquals(Queue.PRIORITY, crawler.activeQueue);

        // Sets the active queue by hand to RETRIES, so the next assertion shows that a priority
        // message is still picked over it.
        crawler.activeQueue = Queue.RETRIES;
        when(crawler.crawlItem(any())).thenReturn(CrawlerJobResult.fail(JOB_ERROR_MSG));
        // send single probe message in priority queue
        sendTestMessageToQueue(pluginId, Queue.PRIORITY, true);

        applyCrawlerLogic(true, true);
        // The probe pushed into the priority queue is what this poll handled.
        assertEquals(Queue.PRIORITY, crawler.activeQueue);
    }

    /**
     * Runs one crawler cycle in the same order as the crawler: poll, unwrap the response, set
     * credentials, execute; the flags state what each step must find.
     */
    protected void applyCrawlerLogic(boolean msgExists, boolean jobExists) throws Exception {
        Optional<PollCrawlerUMMessageResponse> pollResponse = crawler.pollWorkQueue();
        assertTrue(pollResponse.isPresent());
        assertEquals(msgExists, pollResponse.get().hasMessage());
        if (pollResponse.get().hasMessage()) {
            assertEquals("testTenant", pollResponse.get().getTenantId());

            // Turns the poll response into a job; an empty Optional means the message held no
            // runnable job.
            Optional<CrawlerJobWrapper> crawlerJob = crawler.handlePollResponse(pollResponse.get());
            assertEquals(jobExists, crawlerJob.isPresent());
            if (crawlerJob.isPresent()) {
                assertEquals("testTenant", crawlerJob.get().getTenantId());

                // Credentials are set right before execute so the probe override can report
                // API_USERNAME.
                crawler.setCredentials(API_USERNAME, API_PASSWORD);
                crawler.execute(crawlerJob.get());
                // Returning here skips the sleep, so a cycle that executed a job runs the next
                // poll at once.
                return;
            }
        }
        // Reached only when no message or no job was found, pausing for sleepMs (10 ms here).
        crawler.sleep();
    }

    private void sendTestMessageToQueue(String pluginId, Queue queue, boolean isProbe) throws JsonProcessingException {
        PushCrawlerUMMessageRequest.Builder request = PushCrawlerUMMessageRequest.newBuilder()
                .setTenantId("testTenant")
                .setPluginId(pluginId)
                .setDataSourceId(DATA_SOURCE_ID)
                .setQueue(queue);
        // Probe and crawl bodies come from the suppliers of the current parameter row, serialized
        // with the crawler's mapper.
        if (isProbe) request.setMessage(crawler.mapper.writeValueAsString(probeSupplier.get()));
        else request.setMessage(crawler.mapper.writeValueAsString(messageSupplier.get()));

        crawlerService.pushUMMessage(request.build(), observer);

        // verify expects exactly one onCompleted, which confirms the stub accepted the push.
        verify(observer).onCompleted();

        // Without this reset a second push would leave two onCompleted calls recorded, and the
        // next verify would fail.
        reset(observer);
    }
}
