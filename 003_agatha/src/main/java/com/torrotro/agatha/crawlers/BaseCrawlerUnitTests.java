/*
 * Runs a parameterized JUnit test that drives an anonymous AbstractHttpCrawler against an
 * in-process gRPC crawler endpoint, once for each plugin id. Before each test, init builds a
 * channel and a server under the same in-process name and wraps the crawler in a Mockito spy so
 * that crawlItem can be restubbed mid-test. It also gives the test stub serialized credentials.
 * The test pushes messages straight into the stub's queues, then calls applyCrawlerLogic to poll,
 * unwrap and execute one job, and asserts which queue the crawler reads next. tearDown closes the
 * channel and then the server after every run.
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
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RunWith(Parameterized.class)
public class BaseCrawlerUnitTests {

    private static final Logger logger = LoggerFactory.getLogger(BaseCrawlerUnitTests.class);

    /**
     * The same id goes into the decorated message bodies and into the push request, so the two
     * always agree.
     */
    private static final String DATA_SOURCE_ID = "test";
    private static final String JOB_ERROR_MSG = "job failed";
    /**
     * The overridden probe returns this reason, and expectedFailedProbeResult is built with it, so
     * both must use this constant.
     */
    private static final String PROBE_ERROR_MSG = "Server could not reached!";

    /**
     * This pair is serialized into the stub's credential package and is also handed to
     * setCredentials before each execute.
     */
    private static final String API_USERNAME = "admin";
    private static final String API_PASSWORD = "admin";

    private InProcessServer<CrawlerEndpointServiceGrpc.CrawlerEndpointServiceImplBase> server;
    private CrawlerApiServiceTestStub crawlerService;

    private CrawlerCredentialsPackage crawlerCredentials;
    private String expectedFailedProbeResult;

    private ObjectMapper mapper;
    private ManagedChannel channel;

    /**
     * A raw mock that receives the stub's pushUMMessage replies; each push verifies onCompleted on
     * it and then resets it.
     */
    private StreamObserver observer;

    public AbstractHttpCrawler crawler;

    static {
        // Runs at class initialization, before data() or any instance exists, so any code that
        // reads this property sees it from the first test.
        System.setProperty("test-mode" , "true");
    }

    @Parameterized.Parameters
    public static Collection<Object[]> data() {
        // Each row is a plugin id plus two suppliers. The suppliers build a fresh message on every
        // get(), so run timestamps are taken at push time rather than at class load.
        return Arrays.asList(new Object[][] {

            { "plugin-1", (Supplier<CrawlerMessage>)() -> decorateMessage(new CrawlerMessage(),"plugin-1"),
                            (Supplier<BaseProbeMessage>)() -> decorateProbe(new BaseProbeMessage(),"plugin-1")
            },
            { "plugin-2", (Supplier<CrawlerMessage>)() -> decorateMessage(new CrawlerMessage(),"plugin-2"),
                    (Supplier<BaseProbeMessage>)() -> decorateProbe(new BaseProbeMessage(),"plugin-2")
            },
            { "plugin-3",(Supplier<CrawlerMessage>)() -> decorateMessage(new CrawlerMessage(),"plugin-3"),
                    (Supplier<BaseProbeMessage>)() -> decorateProbe(new BaseProbeMessage(),"plugin-3")
            },
        });
    }

    /**
     * Gives the message a tenant, a plugin and a data source. Its metadata is non-incremental,
     * with failures set to the configured maximum retry count, and both the run timestamp and
     * delayUntil set to the current time.
     */
    private static <T extends CrawlerMessage<T>> T decorateMessage(T msg, String pluginId) {
        msg.setTenantId("testTenant")
                .setPluginId(pluginId)
                .setDataSourceDetails(new CrawlerDataSourceDetails().setDataSourceId(DATA_SOURCE_ID))
                .setMetadata(new CrawlerJobMetadata()
                        .setIncremental(false)
                        .setRunTimestamp(new java.util.Date().getTime())
                        .setFailures(AgathaConfiguration.getCrawlerMaxRetry())
                        .setDelayUntil(new java.util.Date().getTime()));
        return msg;
    }

    /**
     * Same tenant, plugin and data source as decorateMessage, but the metadata carries only the
     * incremental flag and the run timestamp, with no failure count or delay.
     */
    private static <T extends BaseProbeMessage<T>> T decorateProbe(T probe, String pluginId) {
        probe.setTenantId("testTenant")
                .setPluginId(pluginId)
                .setDataSourceDetails(new CrawlerDataSourceDetails().setDataSourceId(DATA_SOURCE_ID))
                .setMetadata(new CrawlerJobMetadata()
                        .setIncremental(false)
                        .setRunTimestamp(new java.util.Date().getTime()));
        return probe;
    }


    @Parameterized.Parameter(0)
    public String pluginId;

    @Parameterized.Parameter(1)
    public Supplier<CrawlerMessage> messageSupplier;

    @Parameterized.Parameter(2)
    public Supplier<BaseProbeMessage> probeSupplier;


    @Before
    public void init() throws Exception {
        this.mapper = new ObjectMapper();
        // ProtobufModule lets Jackson write protobuf messages such as CrawlerCredentialsPackage as
        // JSON.
        mapper.registerModule(new ProtobufModule());

        if (this.observer == null) {
            this.observer = Mockito.mock(StreamObserver.class);
        }

        // The name must equal the server name used below so this channel reaches this run's
        // server. directExecutor runs calls on the calling thread, so each blocking poll finishes
        // inside applyCrawlerLogic.
        channel = InProcessChannelBuilder.forName(pluginId)
                .directExecutor()
                .usePlaintext(true)
                .build();

        channel.notifyWhenStateChanged(ConnectivityState.SHUTDOWN, () -> logger.info("gRPC channel closed!"));

        // A spy keeps the real crawler logic but lets the test replace crawlItem's result with
        // Mockito.when. The channel must already exist because setupGrpcChannel reads it from the
        // outer instance.
        this.crawler = Mockito.spy(
                new AbstractHttpCrawler(pluginId, AbstractHttpCrawler.AuthenticationTypes.AUTH_USERNAME_PASSWORD) {

                    @Override
                    protected void setupGrpcChannel() {
                        // Binds the blocking stub to the test's in-process channel instead of a
                        // real endpoint.
                        this.ingestionEndpoint = CrawlerEndpointServiceGrpc.newBlockingStub(BaseCrawlerUnitTests.this.channel);
                    }

                    @Override
                    public void initOrUpdateClient() {
                    }

                    @Override
                    protected CrawlerJobResult crawlItem(CrawlerJobWrapper crawlerJob) {
                        // Default result; scrapingTests overrides it on the spy. Stubbing a spy
                        // with when(...) calls this real method once with null, which is harmless
                        // here because the argument is ignored.
                        return CrawlerJobResult.success();
                    }

                    @Override
                    protected ProbeResultMetadata.Builder probe(CrawlerJobWrapper crawlerJob) {
                        // Stays empty when endpoint is null, because protobuf string setters throw
                        // NullPointerException on null.
                        String endpointStr = "";
                        if (endpoint != null) {
                            endpointStr = endpoint.toString();
                        }
                        return ProbeResultMetadata.newBuilder()
                                .setIsSuccess(false)
                                .setReason(PROBE_ERROR_MSG)
                                .setEndpoint(endpointStr)
                                .setUsername(username);
                    }
                }
        );
        // Shrinks the retry delay and sleep so the polling cycle in the test does not wait long.
        crawler.retryDelayMin = 0;
        crawler.sleepMs = 10;


        this.crawlerCredentials = CrawlerCredentialsPackage.newBuilder()
                .setEndpoint("http://localhost")
                .setBaseUiUrl("http://my-host")
                .addCredentials(
                        CrawlerCredentials.newBuilder()
                                .setUsername(API_USERNAME)
                                .setPassword(API_PASSWORD)
                )
                .build();

        this.expectedFailedProbeResult = this.crawler.mapper.writeValueAsString(
                CrawlerProbeResult.newBuilder()
                        .addResults(
                                ProbeResultMetadata.newBuilder().setIsSuccess(false)
                                        .setReason(PROBE_ERROR_MSG).setEndpoint("http://localhost").setUsername(API_USERNAME)
                        ).build()
        );

        // The stub shares the crawler's mapper, so messages that the test writes with
        // crawler.mapper are read back by the same configuration.
        this.crawlerService = new CrawlerApiServiceTestStub(this.crawler.mapper);
        // Written with the local mapper, which has ProtobufModule registered, because the
        // credentials are a protobuf message.
        this.crawlerService.credentials = mapper.writeValueAsString(this.crawlerCredentials);
        // The server starts only after the stub has its credentials, so the first call the crawler
        // makes already finds them.
        this.server = new InProcessServer<>(this.crawlerService, pluginId);
        this.server.start();
        logger.info("Started mock crawler endpoint service [{}]", pluginId);
    }

    @After
    public void tearDown() throws InterruptedException {
        // shutdownNow drops in-flight calls, and blockUntilShutdown waits so the next parameter's
        // server can bind the in-process name.
        this.channel.shutdownNow();
        this.server.stop();
        this.server.blockUntilShutdown();
    }


    /**
     * Only one NORMAL message is pushed, yet the second applyCrawlerLogic also expects a message,
     * so the failed job must come back through the retries queue, which the next assertion checks.
     * The last step starts on RETRIES with a failing crawl and expects a PRIORITY probe to pull
     * the crawler back to PRIORITY.
     */
    @Test
    public void scrapingTests() throws Exception {
        // crawler should run
        Assert.assertTrue(this.crawler.isRunning.get());
        Mockito.when(crawler.crawlItem(ArgumentMatchers.any())).thenReturn(CrawlerJobResult.fail(JOB_ERROR_MSG));

        // message is in normal queue
        sendTestMessageToQueue(pluginId, Queue.NORMAL, false);

        // job should execute and fail
        applyCrawlerLogic(true, true);

        // crawler should poll normal queue
        Assert.assertEquals(Queue.NORMAL, this.crawler.activeQueue);

        // job should execute and fail
        applyCrawlerLogic(true, true);

        // got an error -> should have switched to retries queue
        Assert.assertEquals(Queue.RETRIES, this.crawler.activeQueue);

        // change crawl result to success
        Mockito.when(crawler.crawlItem(ArgumentMatchers.any())).thenReturn(CrawlerJobResult.success());

        // msg in priority queue should be dequeued first
        sendTestMessageToQueue(pluginId, Queue.PRIORITY, false);

        // job should execute successfully
        applyCrawlerLogic(true, true);

        // crawler should switch to priority queue
        Assert.assertEquals(Queue.PRIORITY, this.crawler.activeQueue);

        // crawler is on the retries queue and crawl results fail again
        this.crawler.activeQueue = Queue.RETRIES;
        // Stubs failure again, so the probe step shows that a failing crawl result does not keep
        // the crawler on RETRIES when PRIORITY has work.
        Mockito.when(crawler.crawlItem(ArgumentMatchers.any())).thenReturn(CrawlerJobResult.fail(JOB_ERROR_MSG));

        // probe msg is pushed to the priority queue
        sendTestMessageToQueue(pluginId, Queue.PRIORITY, true);

        applyCrawlerLogic(true, true);

        // crawler should switch to priority queue
        Assert.assertEquals(Queue.PRIORITY, this.crawler.activeQueue);
    }

    /**
     * msgExists and jobExists state what this poll must yield. Every current call passes true for
     * both, so each call ends in execute and never reaches sleep.
     */
    protected void applyCrawlerLogic(boolean msgExists, boolean jobExists) throws Exception {
        Optional<PollCrawlerUMMessageResponse> pollResponse = this.crawler.pollWorkQueue();

        Assert.assertTrue(pollResponse.isPresent());
        Assert.assertEquals(msgExists, pollResponse.get().hasMessage());
        if (pollResponse.get().hasMessage()) {
            Assert.assertEquals("testTenant", pollResponse.get().getTenantId());
            // Turns the raw poll response into a job; an empty Optional means the message produced
            // no job.
            Optional<CrawlerJobWrapper> crawlerJob = this.crawler.handlePollResponse(pollResponse.get());

            Assert.assertEquals(jobExists, crawlerJob.isPresent());
            if (crawlerJob.isPresent()) {
                Assert.assertEquals("testTenant", crawlerJob.get().getTenantId());


                // Credentials are set before every execute, because init overrides
                // initOrUpdateClient with an empty body.
                this.crawler.setCredentials(API_USERNAME, API_PASSWORD);
                this.crawler.execute(crawlerJob.get());
                return;
            }
        }
        // Reached only when the poll had no message or produced no job, which mimics the crawler's
        // idle wait.
        this.crawler.sleep();
    }

    /**
     * Calls the stub's handler directly, without going through the channel, so the message is
     * queued before the next poll.
     */
    private void sendTestMessageToQueue(String pluginId, Queue queue, boolean isProbe) throws JsonProcessingException {
        PushCrawlerUMMessageRequest.Builder request = PushCrawlerUMMessageRequest.newBuilder()
                .setTenantId("testTenant")
                .setPluginId(pluginId)
                .setDataSourceId(DATA_SOURCE_ID)
                .setQueue(queue);
        if (isProbe) {
            request.setMessage(this.crawler.mapper.writeValueAsString(probeSupplier.get()));
        } else {
            request.setMessage(this.crawler.mapper.writeValueAsString(messageSupplier.get()));
        }
        this.crawlerService.pushUMMessage(request.build(), this.observer);
        // The reset clears the recorded onCompleted so the next push's verify counts only its own
        // call.
        Mockito.verify(this.observer).onCompleted();
        Mockito.reset(this.observer);
    }



}
