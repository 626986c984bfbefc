/*
 * Runs one crawler worker that repeatedly polls the ingestion service over gRPC, turns each queued
 * JSON task into a typed message with a credentials package, and hands it to a subclass to crawl
 * or probe. The loop rotates through the PRIORITY, NORMAL and RETRIES queues, acks work that
 * succeeds, reschedules failed work into RETRIES with a growing failure count, and sends it to the
 * DLQ once the count passes the configured maximum. Subclasses supply initOrUpdateClient,
 * crawlItem and probe, and push crawled artefacts back through the send methods, which first fetch
 * dedupe metadata and then report whether crawling should go on. All gRPC calls share one channel
 * and one JWT credential object, and on an unauthenticated response most call sites refresh that
 * token and retry. Per-job state such as the active queue, the current credentials and the
 * credentials package is held in fields, so one instance serves one thread.
 */
package com.torrotro.agatha.crawlers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.hubspot.jackson.datatype.protobuf.ProtobufModule;
import com.torrotro.agatha.AgathaConfiguration;
import com.torrotro.agatha.crawlers.exceptions.CrawlerAuthenticationException;
import com.torrotro.agatha.crawlers.exceptions.CrawlerDelayWorkException;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.messages.BaseProbeMessage;
import com.torrotro.agatha.crawlers.messages.CrawlerJobMetadata;
import com.torrotro.agatha.crawlers.messages.CrawlerJobResult;
import com.torrotro.agatha.crawlers.messages.CrawlerJobWrapper;
import com.torrotro.agatha.crawlers.messages.CrawlerMessage;
import com.torrotro.agatha.logging.AgathaLogger;
import com.torrotro.agatha.shared.grpc.security.JwtCallCredential;
import com.torrotro.agatha.shared.grpc.services.DataSourceType;
import com.torrotro.agatha.shared.grpc.services.ingest.AckCrawlerUMMessageRequest;
import com.torrotro.agatha.shared.grpc.services.ingest.ArtefactDedupeUMMetadataRequest;
import com.torrotro.agatha.shared.grpc.services.ingest.ArtefactDedupeUMMetadataResponse;
import com.torrotro.agatha.shared.grpc.services.ingest.AuthenticationEndpointServiceGrpc;
import com.torrotro.agatha.shared.grpc.services.ingest.AuthenticationRequest;
import com.torrotro.agatha.shared.grpc.services.ingest.AuthenticationResponse;
import com.torrotro.agatha.shared.grpc.services.ingest.CheckWhichUMArtefactsAreKnownRequest;
import com.torrotro.agatha.shared.grpc.services.ingest.CrawlerCredentials;
import com.torrotro.agatha.shared.grpc.services.ingest.CrawlerCredentialsPackage;
import com.torrotro.agatha.shared.grpc.services.ingest.CrawlerData;
import com.torrotro.agatha.shared.grpc.services.ingest.CrawlerEndpointServiceGrpc;
import com.torrotro.agatha.shared.grpc.services.ingest.CrawlerFilters;
import com.torrotro.agatha.shared.grpc.services.ingest.CrawlerProbeResult;
import com.torrotro.agatha.shared.grpc.services.ingest.DedupeMetadata;
import com.torrotro.agatha.shared.grpc.services.ingest.KnownArtefactRequestDescription;
import com.torrotro.agatha.shared.grpc.services.ingest.KnownArtefactResponseDescription;
import com.torrotro.agatha.shared.grpc.services.ingest.PollCrawlerUMMessageRequest;
import com.torrotro.agatha.shared.grpc.services.ingest.PollCrawlerUMMessageResponse;
import com.torrotro.agatha.shared.grpc.services.ingest.ProbeResultMetadata;
import com.torrotro.agatha.shared.grpc.services.ingest.PushCrawlerUMDataRequest;
import com.torrotro.agatha.shared.grpc.services.ingest.PushCrawlerUMDataResponse;
import com.torrotro.agatha.shared.grpc.services.ingest.PushCrawlerUMMessageRequest;
import com.torrotro.agatha.shared.grpc.services.ingest.PushMultipleCrawlerUMDataRequest;
import com.torrotro.agatha.shared.grpc.services.ingest.PushMultipleCrawlerUMDataResponse;
import com.torrotro.agatha.shared.grpc.services.ingest.PushProbeUMStatusRequest;
import com.torrotro.agatha.shared.grpc.services.ingest.Queue;

import io.grpc.ManagedChannel;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.NegotiationType;
import io.grpc.netty.NettyChannelBuilder;
import io.grpc.stub.StreamObserver;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.SSLException;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.MDC;

/**
 * C is the subclass's client type, M the task message type, and R a remote source that the
 * streaming send closes once its data has been read; instances are Runnable so each one drives its
 * own polling thread.
 */
public abstract class AbstractCrawler<C, M extends CrawlerMessage<M>, R extends Closeable> implements Runnable {

    /**
     * Identifies this crawler type in every poll, push and probe request, and is also used when
     * burying a message that could not be parsed.
     */
    private final String pluginId;

    /**
     * Pairs an artefact's version with its payload so that
     * sendMultipleCrawledDataAndDecideToContinue can build dedupe metadata and the serialized data
     * for each map key.
     */
    private static class VersionAndData<D> {
        private String version;
        private D data;

        public VersionAndData(String version, D data) {
            this.version = version;
            this.data = data;
        }

        public String getVersion() {
            return version;
        }

        public D getData() {
            return data;
        }
    }

    /**
     * The string in value is what gets sent as the crawler status on each push request.
     */
    enum CrawlerStatus {
        OK("OK"),
        ERROR("ERROR");

        String value;

        CrawlerStatus(String value) {
            this.value = value;
        }
    }

    /**
     * Cleared by stop(); run() checks it before each loop iteration, so the job in progress
     * finishes before the thread shuts the channel down.
     */
    protected final AtomicBoolean isRunning = new AtomicBoolean(true);
    /**
     * Set only while handleRateLimit sleeps because every credential in the package is blocked,
     * and cleared again afterwards.
     */
    protected final AtomicBoolean shouldBlockAllThreads = new AtomicBoolean(false);
    /**
     * Size in characters of each piece sent on a streaming push, and of the read buffer used by
     * the reader-based variant.
     */
    protected static final int CHUNK_SIZE = 200_000;
    protected final String tenantId;
    /**
     * Starts with an empty JWT that refreshAuthToken replaces; the ingestion stubs are built with
     * this same object, and refreshAuthToken only calls setJwt on it without rebuilding them.
     */
    protected JwtCallCredential callCredentials = new JwtCallCredential("");
    private AgathaLogger logger;
    /**
     * Index of the next entry switchCredentials will use; it persists across jobs and wraps to 0
     * once it reaches the list size.
     */
    protected int currentCredentialsIndex;
    /**
     * Initialized before the constructor body runs, so it is ready when setupGrpcChannel
     * authenticates.
     */
    protected final ObjectMapper mapper = createMapper();

    protected final int yearsBack;
    protected CrawlerEndpointServiceGrpc.CrawlerEndpointServiceBlockingStub ingestionEndpoint;
    protected CrawlerEndpointServiceGrpc.CrawlerEndpointServiceStub asyncIngestionEndpoint;
    protected AuthenticationEndpointServiceGrpc.AuthenticationEndpointServiceBlockingStub authenticationEndpoint;

    protected ManagedChannel grpcChannel;
    /**
     * Pause applied by sleep(), used when a whole queue rotation found no messages.
     */
    protected int sleepMs;
    /**
     * Minutes added to the current time to compute when a rescheduled message may be handled
     * again.
     */
    protected int retryDelayMin;
    protected C client;
    /**
     * Closed by the streaming send after the reader is drained or on error; left null when a
     * subclass does not set it.
     */
    protected R remoteSource;
    /**
     * Replaced by each valid job and read by getFilterValues, so filters reflect the job currently
     * being processed.
     */
    protected CrawlerCredentialsPackage crawlerCredentialsPackage;

    protected URL endpoint;
    protected String username;
    protected String networkId;
    protected String passwordOrToken;

    protected double throttleFactor = 1.0;

    /**
     * Starts at PRIORITY, but pollWorkQueue switches before it polls, so the first queue actually
     * polled is NORMAL.
     */
    protected Queue activeQueue = Queue.PRIORITY;
    /**
     * Latest time before which the RETRIES queue is skipped; set when a retry is scheduled or when
     * a retry message arrives early.
     */
    protected Date retryQueueDelayedUntil;

    /**
     * Starts false and is set to true each time the rotation leaves PRIORITY; any poll that
     * returns a message clears it, so a full rotation with no messages triggers a sleep.
     */
    private boolean noMessagesInQueues;

    /**
     * Reads all settings from AgathaConfiguration and then opens the channel, which also
     * authenticates; a failed login surfaces here as a RuntimeException, so the crawler cannot be
     * built without a valid token.
     */
    public AbstractCrawler(String pluginId) {
        this.logger = AgathaLogger.getLogger(this, AbstractCrawler.class);
        this.pluginId = pluginId;
        this.networkId = AgathaConfiguration.getNetworkId();
        this.tenantId = AgathaConfiguration.getTenantId();
        this.yearsBack = AgathaConfiguration.getCrawlMaxYearsBack();
        this.sleepMs = AgathaConfiguration.getCrawlerSleepMs();
        this.retryDelayMin = AgathaConfiguration.getCrawlerRetryDelayMin();

        // Because this runs inside the constructor, a subclass override executes before the
        // subclass's own fields are initialized.
        setupGrpcChannel();
    }

    /**
     * Rate-limit handling applies only to subclasses that also implement RateLimitApplicable.
     */
    private boolean isRateLimitApplicable() {
        return this instanceof RateLimitApplicable;
    }

    /**
     * Builds the shared mapper that parses queued task JSON and serializes pushed data, with
     * protobuf message support registered.
     */
    protected ObjectMapper createMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // Extra fields in incoming JSON are ignored rather than failing the parse, so
        // handlePollResponse only buries messages that cannot be parsed at all.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.registerModule(new ProtobufModule());
        return mapper;
    }

    protected void setupGrpcChannel() {
        // Runs only when no channel exists yet, so calling it again keeps the existing channel and
        // stubs.
        if (grpcChannel == null) {
            NettyChannelBuilder channelBuilder = NettyChannelBuilder
                    .forAddress(AgathaConfiguration.getIngestionHost(), AgathaConfiguration.getIngestionPort())
                    .negotiationType(NegotiationType.TLS);

            // When the configuration allows self-signed certificates, the TLS context accepts any
            // server certificate; otherwise the default trust store is used.
            if (AgathaConfiguration.isSelfSignedCertsTrusted()) {
                try {
                    SslContextBuilder sslContextBuilder = GrpcSslContexts.forClient();
                    sslContextBuilder.trustManager(InsecureTrustManagerFactory.INSTANCE);
                    channelBuilder.sslContext(sslContextBuilder.build());
                } catch (SSLException e) {
                    throw new RuntimeException(e);
                }
            } else {
                try {
                    SslContextBuilder sslContextBuilder = GrpcSslContexts.forClient();
                    channelBuilder.sslContext(sslContextBuilder.build());
                } catch (SSLException e) {
                    throw new RuntimeException(e);
                }
            }

            // The authentication stub is created first and used to fetch a token before the
            // ingestion stubs exist, since those stubs carry the credential object.
            grpcChannel = channelBuilder.build();

            this.authenticationEndpoint = AuthenticationEndpointServiceGrpc.newBlockingStub(grpcChannel);
            try {
                // An authentication failure here is rethrown unchecked, so construction aborts
                // rather than leaving a crawler with no token.
                refreshAuthToken();
            } catch (CrawlerAuthenticationException e) {
                throw new RuntimeException(e);
            }
            // The blocking stub is used for polling, acks and single pushes, and the async stub
            // for client-streaming chunked pushes; both share callCredentials.
            this.ingestionEndpoint = CrawlerEndpointServiceGrpc.newBlockingStub(grpcChannel).withCallCredentials(callCredentials);
            this.asyncIngestionEndpoint = CrawlerEndpointServiceGrpc.newStub(grpcChannel).withCallCredentials(callCredentials);
        }
    }

    /**
     * Only updates the fields; the client sees the new values when initOrUpdateClient is called
     * again.
     */
    public void setCredentials(String username, String passwordOrToken) {
        this.username = username;
        this.passwordOrToken = passwordOrToken;
    }

    public void setThrottleFactor(double throttleFactor) {
        this.throttleFactor = throttleFactor;
    }

    /**
     * Sleeps for sleepMs; an interrupt cuts the pause short and is logged.
     */
    protected void sleep() {
        try {
            Thread.sleep(sleepMs);
        } catch (InterruptedException e) {
            // Restoring the interrupt flag means any later Thread.sleep on this thread throws at
            // once until the flag is cleared.
            Thread.currentThread().interrupt();
            logger.warn("Exception while trying to sleep: {}", e);
        }
    }

    /**
     * Rotates through the package's credentials one per call. For example, with a list of 3 and
     * the index at 3 (or left higher by an earlier, longer list), the index resets to 0, entry 0
     * is applied, and the index becomes 1. An empty list throws IndexOutOfBoundsException, which
     * is why callers reject empty packages first.
     */
    protected void switchCredentials(List<CrawlerCredentials> credentialsList) throws CrawlerWorkException {
        currentCredentialsIndex = currentCredentialsIndex >= credentialsList.size() ? 0 : currentCredentialsIndex;
        CrawlerCredentials credentials = credentialsList.get(currentCredentialsIndex);
        setCredentials(credentials.getUsername(), credentials.getPassword());
        currentCredentialsIndex++;
    }

    /**
     * Returns null when the error was a rate-limit delay already handled by re-queuing, which
     * tells execute to skip its own ack or retry; any other error becomes a failed result that
     * leads to retry or burial.
     */
    protected CrawlerJobResult handleCrawlerException(CrawlerJobWrapper<M> crawlerJob, CrawlerWorkException e) {
        if (isRateLimitException(e)) {
            return handleRateLimit(crawlerJob, e);
        }
        return CrawlerJobResult.fail(e.getMessage());
    }

    private boolean isRateLimitException(CrawlerWorkException e) {
        // A CrawlerDelayWorkException counts as a rate limit only for crawlers that implement
        // RateLimitApplicable.
        return e instanceof CrawlerDelayWorkException && isRateLimitApplicable();
    }

    /**
     * Marks the current username and password as blocked, puts a copy of the task back on the
     * queue it came from, and acks the original so the task is not lost or duplicated. If no
     * unblocked credentials remain, the thread sleeps for the subclass's rate-limit wait before
     * returning.
     */
    private CrawlerJobResult handleRateLimit(CrawlerJobWrapper<M> crawlerJob, CrawlerWorkException e) {
        try {
            RateLimitApplicable rateLimitApplicable = (RateLimitApplicable) this;
            logger.warn("{} rate limit reached, blocking current credentials [user - {}] until rate limit timeout ({} ms)..", this.getClass().getSimpleName(), username, rateLimitApplicable.waitDurationForRateLimit());
            // Blocked entries are keyed by a CrawlerCredentials built from the current username
            // and password, so getAvailableCredentialsStream filters out exactly the pair now in
            // use.
            rateLimitApplicable.getBlockedCredentials().put(CrawlerCredentials.newBuilder().setUsername(username).setPassword(passwordOrToken).build(), true);

            // The copy is pushed before the ack; if the push fails, the ack is skipped and the
            // catch below turns the error into a failed result.
            sendCrawlerTaskMessage(crawlerJob.getMessage(), activeQueue);
            ackMessage(crawlerJob);

            // Counts credentials in this job's package that are not present in the blocked cache.
            long availableNum = getAvailableCredentialsStream(crawlerJob.getCredentialsPackage().getCredentialsList()).count();
            if (availableNum == 0) {
                logger.warn("No credentials left to use, sleeping thread for {} ms..", rateLimitApplicable.waitDurationForRateLimit());
                // The flag stays set for the whole sleep and is cleared right afterwards.
                shouldBlockAllThreads.set(true);
                Thread.sleep(rateLimitApplicable.waitDurationForRateLimit());
                shouldBlockAllThreads.set(false);
            }
            // Null signals to execute that the job has already been re-queued and acked.
            return null;
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            logger.warn("Exception while trying to sleep: {}", ie);
        } catch (CrawlerWorkException we) {
            logger.error("Exception while sending task[{}] to queue: {}", crawlerJob.getMessage(), we);
        }
        // Reached only if the sleep was interrupted or the re-queue push failed; the original
        // error message is returned as a failure.
        return CrawlerJobResult.fail(e.getMessage());
    }

    /**
     * Casts this to RateLimitApplicable, so calling it on a crawler that does not implement that
     * interface throws ClassCastException.
     */
    protected Stream<CrawlerCredentials> getAvailableCredentialsStream(List<CrawlerCredentials> credentialsList) {
        RateLimitApplicable rateLimitApplicable = (RateLimitApplicable) this;
        return credentialsList.stream().filter(c -> rateLimitApplicable.getBlockedCredentials().getIfPresent(c) == null);
    }

    /**
     * Tags log output with the thread name and loops until stop() clears isRunning, then closes
     * the channel.
     */
    @Override
    public void run() {
        MDC.put("crawlerName", Thread.currentThread().getName());
        while (isRunning.get()) {
            executeSingleLoop();
        }
        // Runs only after the loop exits, so the channel stays open for the whole working life of
        // the thread.
        shutdown();
    }

    /**
     * Runs one poll-and-process cycle; every exception is caught and logged, so a failing job
     * never ends the run loop.
     */
    protected void executeSingleLoop() {
        try {
            Optional<CrawlerJobWrapper<M>> crawlerJob = Optional.empty();
            try {
                Optional<PollCrawlerUMMessageResponse> pollResponse = pollWorkQueue();
                if (pollResponse.isPresent()) {
                    crawlerJob = handlePollResponse(pollResponse.get());

                    if (crawlerJob.isPresent()) handleValidMessage(crawlerJob.get());
                }
            } catch (CrawlerWorkException e) {
                // crawlerJob is set only after a successful parse, so errors during polling or
                // parsing are logged as severe, while errors during execution are logged with the
                // job.
                if (crawlerJob.isPresent()) {
                    logger.error("Error while processing job [{}]: {}", crawlerJob.get(), e);
                } else {
                    logger.error("Severe error: {}", e);
                }
            }
        } catch (Exception e) {
            // Catches unchecked failures, such as a StatusRuntimeException that is thrown again
            // after a retry.
            logger.error("Uncatched exception: [{}]", e);
        }
    }

    /**
     * Stores the job's credentials package for getFilterValues, checks that the endpoint is a
     * valid URL, applies the next credentials, and lets the subclass rebuild its client before
     * executing.
     */
    private void handleValidMessage(CrawlerJobWrapper<M> crawlerJob) throws CrawlerWorkException {
        crawlerCredentialsPackage = crawlerJob.getCredentialsPackage();
        // Checked here so that switchCredentials never indexes into an empty list.
        if (crawlerCredentialsPackage.getCredentialsList().isEmpty()) {
            throw new CrawlerWorkException("Crawler credentials wrapper doesn't include any credentials!");
        }
        try {
            // A malformed endpoint fails the job before any client is built or any crawl starts.
            endpoint = new URL(crawlerCredentialsPackage.getEndpoint());
        } catch (MalformedURLException e) {
            throw new CrawlerWorkException(e);
        }
        // Must precede initOrUpdateClient, because the client is built from the endpoint, username
        // and password set just before it.
        switchCredentials(crawlerCredentialsPackage.getCredentialsList());
        initOrUpdateClient();
        execute(crawlerJob);
    }

    /**
     * Dispatches probe messages to handleProbeMessage and all others to the subclass's crawlItem,
     * then acks on success or schedules a retry on failure.
     */
    protected void execute(CrawlerJobWrapper<M> crawlerJob) throws CrawlerWorkException {
        // Extends the log tag with tenant, plugin, network and data source IDs so each log line
        // can be traced to one job.
        MDC.put("crawlerName", Thread.currentThread().getName() + "-" + tenantId + "-" + pluginId + "-" + networkId + "-" + crawlerJob.getMessage().getDataSourceDetails().getDataSourceId());
        // Probe messages are recognized by type alone, so a BaseProbeMessage subtype never reaches
        // crawlItem.
        CrawlerJobResult jobResult = crawlerJob.getMessage() instanceof BaseProbeMessage ? handleProbeMessage(crawlerJob) : crawlItem(crawlerJob);
        if (jobResult == null) {
            // the job was already re-queued and acked (rate limit handling), or run again after a token refresh
            return;
        }
        if (jobResult.isSuccess()) {
            successJobResult(crawlerJob);
        } else {
            failureJobResult(crawlerJob, jobResult);
        }
    }

    /**
     * Catches any StatusRuntimeException, whatever its status, refreshes the token and tries once
     * more; a second failure propagates unchecked to executeSingleLoop.
     */
    private void failureJobResult(CrawlerJobWrapper<M> crawlerJob, CrawlerJobResult jobResult) throws CrawlerWorkException {
        try {
            retryOrBuryMessage(crawlerJob, jobResult.getErrorMessage());
        } catch (StatusRuntimeException e) {
            logger.warn("Got unauthorized, refreshing token..");
            try {
                refreshAuthToken();
            } catch (CrawlerAuthenticationException e1) {
                throw new CrawlerWorkException(e1);
            }
            retryOrBuryMessage(crawlerJob, jobResult.getErrorMessage());
        }
    }

    /**
     * Acks with the same single refresh-and-retry on any StatusRuntimeException as
     * failureJobResult.
     */
    private void successJobResult(CrawlerJobWrapper<M> crawlerJob) throws CrawlerWorkException {
        try {
            ackMessage(crawlerJob);
        } catch (StatusRuntimeException e) {
            logger.warn("Got unauthorized, refreshing token..");
            try {
                refreshAuthToken();
            } catch (CrawlerAuthenticationException e1) {
                throw new CrawlerWorkException(e1);
            }
            ackMessage(crawlerJob);
        }
    }

    /**
     * Probes once for each credential in the package, rotating credentials and rebuilding the
     * client after each probe. Because switchCredentials wraps its index, n consecutive calls on a
     * list of n entries visit every entry once: with 2 entries and the index at 1 after
     * handleValidMessage, the probes use entries 0 and 1, and the index ends at 1.
     */
    private CrawlerJobResult handleProbeMessage(CrawlerJobWrapper<M> crawlerJob) throws CrawlerWorkException {
        CrawlerProbeResult.Builder probeResultsBuilder = CrawlerProbeResult.newBuilder();
        // The list size is read on each pass, but the package is not changed inside the loop, so
        // the count stays fixed.
        for (int i = 0; i < crawlerJob.getCredentialsPackage().getCredentialsList().size(); i++) {
            probeResultsBuilder.addResults(probe(crawlerJob));
            switchCredentials(crawlerJob.getCredentialsPackage().getCredentialsList());
            initOrUpdateClient();
        }
        try {
            ingestionEndpoint.pushProbeUMStatus(PushProbeUMStatusRequest.newBuilder()
                    .setTenantId(crawlerJob.getTenantId())
                    .setProbeId(((BaseProbeMessage) crawlerJob.getMessage()).getProbeId())
                    .setProbeStatus(probeResultsBuilder)
                    .setPluginId(pluginId)
                    .setDataSourceId(crawlerJob.getMessage().getDataSourceDetails().getDataSourceId())
                    .build());

        } catch (StatusRuntimeException e) {
            // On an expired token, the whole job is executed again, which probes every credential
            // a second time and acks through the nested call; null keeps the outer execute from
            // acting on it again.
            if (e.getStatus().getCode() == Status.Code.UNAUTHENTICATED) {
                logger.warn("Got unauthorized, refreshing token..");
                try {
                    refreshAuthToken();
                } catch (CrawlerAuthenticationException e1) {
                    throw new CrawlerWorkException(e1);
                }
                // the job runs again with the new token and is acked or retried there
                execute(crawlerJob);
                return null;
            }
            // Any other gRPC status fails the job with an exception, so execute neither acks nor
            // retries it; executeSingleLoop only logs it.
            throw new CrawlerWorkException(e);
        }
        return CrawlerJobResult.success();
    }

    /**
     * Sends the job to the DLQ once its failure count exceeds the configured maximum, and
     * otherwise reschedules it on RETRIES with a delay. With a maximum of 3, failures 0 to 3 are
     * retried, each raising the count by one, and the fifth failure, at count 4, is buried.
     */
    protected void retryOrBuryMessage(CrawlerJobWrapper<M> crawlerJob, String errorMessage) throws CrawlerWorkException {
        try {
            // The count read here is the one carried in the message before this failure;
            // scheduleRetryForMessage adds the increment.
            if (crawlerJob.getMessage().getMetadata().getFailures() > AgathaConfiguration.getCrawlerMaxRetry()) {
                logger.error("Error while processing job, too much failures, sending to DLQ [{}]: {}", crawlerJob.getMessage(), errorMessage);
                buryMessage(crawlerJob);
            } else {
                logger.error("Error while processing job, failure count did not exceed threshold, sending to retry queue [{}]: {}", crawlerJob.getMessage(), errorMessage);
                // Delay is the current time plus retryDelayMin minutes; for example, with 5 it is
                // 10:05 for a failure at 10:00.
                Date delayUntil = new DateTime(new Date()).plusMinutes(retryDelayMin).toDate();
                scheduleRetryForMessage(crawlerJob, errorMessage, delayUntil);

                // Recorded so that switchActiveQueue skips RETRIES until the message just pushed
                // there is due.
                retryQueueDelayedUntil = delayUntil;
            }
        } catch (JsonProcessingException e) {
            throw new CrawlerWorkException(e);
        }
    }

    /**
     * Rotates PRIORITY, then NORMAL, then RETRIES, then back to PRIORITY, but goes from NORMAL
     * straight to PRIORITY while a known retry delay is still in the future.
     */
    protected void switchActiveQueue() {
        switch (activeQueue) {
            // Leaving PRIORITY marks the start of a new rotation: if nothing was received since
            // the previous one, it sleeps first, and then it assumes the queues are empty until a
            // poll proves otherwise.
            case PRIORITY:
                activeQueue = Queue.NORMAL;
                if (noMessagesInQueues) {
                    logger.debug("No message in queue [{}], sleeping for {}ms..", activeQueue, sleepMs);
                    sleep();
                }
                noMessagesInQueues = true;
                break;
            case NORMAL:
                // For example, with retryQueueDelayedUntil at 10:05 and the time 10:02, RETRIES is
                // skipped and PRIORITY is polled next; after 10:05, RETRIES is polled.
                activeQueue = retryQueueDelayedUntil != null && new Date().before(retryQueueDelayedUntil) ? Queue.PRIORITY : Queue.RETRIES;
                break;
            case RETRIES:
                activeQueue = Queue.PRIORITY;
                break;
            default:
                throw new RuntimeException("Active queue shouldn't be " + activeQueue + " in any circumstance!");
        }
    }

    /**
     * Logs in with the default API username and password from configuration, and throws
     * CrawlerAuthenticationException carrying the service's cause when it is refused.
     */
    protected void refreshAuthToken() throws CrawlerAuthenticationException {
        AuthenticationResponse response = this.authenticationEndpoint.authenticate(AuthenticationRequest.newBuilder().setUsername(AgathaConfiguration.getDefaultApiUsername()).setPassword(AgathaConfiguration.getDefaultApiPassword()).build());
        if (!response.getIsAuthenticated()) {
            throw new CrawlerAuthenticationException(response.getCause());
        }
        this.logger.info("Authenticated successfully, token refreshed");
        // Updating the shared credential object changes the token used by both ingestion stubs on
        // later calls.
        callCredentials.setJwt(response.getToken());
    }

    /**
     * Advances the queue rotation and polls the new active queue once; an empty Optional means the
     * call failed and nothing should be processed this cycle.
     */
    protected Optional<PollCrawlerUMMessageResponse> pollWorkQueue() {
        // The switch happens before the poll, so the queue named in the request and later used for
        // acks is the one just selected.
        switchActiveQueue();
        try {
            logger.debug("Polling {} queue for messages..", activeQueue.name());
            PollCrawlerUMMessageRequest pollRequest = PollCrawlerUMMessageRequest.newBuilder()
                    .setQueue(activeQueue)
                    .setPluginId(pluginId)
                    .setNetworkId(networkId)
                    .setTenantId(tenantId)

                    .build();
            PollCrawlerUMMessageResponse response = ingestionEndpoint.pollUMMessage(pollRequest);
            // Any message received resets the empty-rotation flag, which keeps the sleep in
            // switchActiveQueue from running while there is work.
            if (response.hasMessage()) noMessagesInQueues = false;
            return Optional.of(response);
        } catch (StatusRuntimeException e) {
            if (e.getStatus().getCode() == Status.Code.UNAUTHENTICATED) {
                logger.warn("Got unauthorized, refreshing token..");
                try {
                    refreshAuthToken();
                } catch (CrawlerAuthenticationException e1) {
                    logger.error("Authentication error: {}", e1);
                    return Optional.empty();
                }
                // After a successful refresh, the poll is repeated; that call advances the
                // rotation again, so the retry polls the next queue rather than the same one.
                return pollWorkQueue();
            }
            logger.error("Error in GRPC call [Queue: {}]: {}", activeQueue, e);
            // A non-auth gRPC failure is logged and treated as no message, so the loop moves on to
            // the next queue.
            return Optional.empty();
        }
    }

    /**
     * Turns a poll response into a job. Empty or unparsable JSON is buried, early retry messages
     * are skipped, and a package without credentials goes to retry or burial; only a fully usable
     * message returns a job.
     */
    protected Optional<CrawlerJobWrapper<M>> handlePollResponse(PollCrawlerUMMessageResponse pollWrapper) throws CrawlerWorkException {
        if (pollWrapper.hasMessage()) {
            // An empty JSON body cannot be parsed into a message, so it goes straight to the DLQ
            // using this crawler's own plugin and network IDs.
            if (pollWrapper.getMessage().getJson().isEmpty()) {
                logger.warn("Got empty message from Ingestion API with id {}", pollWrapper.getMessage().getId());
                buryMessage(pollWrapper);
                return Optional.empty();
            }

            M message;
            try {
                // The JSON is read as the base CrawlerMessage type, with Jackson choosing the
                // concrete class, and then cast unchecked to M.
                message = (M) mapper.readValue(pollWrapper.getMessage().getJson(), CrawlerMessage.class);
            } catch (IOException e) {
                logger.error("Error while parsing received message from Ingestion API with ID [{}]: {}", pollWrapper.getMessageId(), pollWrapper.getMessage().getJson());
                buryMessage(pollWrapper);
                return Optional.empty();
            }

            // A retry message that is not yet due is neither processed nor acked, and its due time
            // becomes the new skip time for RETRIES.
            if (activeQueue.equals(Queue.RETRIES) && new Date().before(new Date(message.getMetadata().getDelayUntil()))) {
                logger.warn("Got a retry message earlier than expected, omitting message for now [{}]", message);
                retryQueueDelayedUntil = new Date(message.getMetadata().getDelayUntil());
                return Optional.empty();
            }

            CrawlerCredentialsPackage credentialsPackage = pollWrapper.getCredentialsPackage();
            if (credentialsPackage.getCredentialsList().isEmpty()) {
                logger.error("Credentials list from Ingestion API is empty!");
                // The job is wrapped with a null credentials package because retryOrBuryMessage
                // only uses the message, its metadata and the IDs.
                retryOrBuryMessage(new CrawlerJobWrapper<>(pollWrapper.getMessageId(), pollWrapper.getTenantId(), message, null), "Credentials list from Ingestion API is empty!");
                return Optional.empty();
            }
            // The log reporting settings come from the package of each message, so they change
            // from job to job.
            logger.setLogReportingEnabled(credentialsPackage.getCrawlerConfig().getLogReportingEnabled());
            logger.setCurrentLogReportLevel(credentialsPackage.getCrawlerConfig().getCurLogReportLevel());
            logger.setDataSourceDetails(pluginId, networkId, pollWrapper.getDataSourceId());
            logger.info("Got a [{}] message from queue[{}]", message.getClass().getSimpleName(), activeQueue);
            return Optional.of(new CrawlerJobWrapper<>(pollWrapper.getMessageId(), pollWrapper.getTenantId(), message, credentialsPackage));
        }
        return Optional.empty();
    }

    /**
     * Fetches existing dedupe metadata for one artefact, pushes the data serialized as JSON with
     * updated metadata (streamed in pieces when isChunked is set, or in one blocking call
     * otherwise), and returns whether the crawl should go on.
     */
    public <D> boolean sendCrawledDataAndDecideToContinue(M message, D data, DataSourceType type, String artefactId, String version, boolean isChunked) throws JsonProcessingException, CrawlerWorkException {
        // This lookup runs before the push, so the continue decision below is based on the state
        // that existed before this data was sent.
        ArtefactDedupeUMMetadataResponse dedupeMetadatasFromApi = this.ingestionEndpoint.getArtefactDedupeUMMetadata(ArtefactDedupeUMMetadataRequest.newBuilder()
                .setTenantId(message.getTenantId())
                .setPluginId(message.getPluginId())
                .addArtefactId(artefactId)
                .setDataSourceId(message.getDataSourceDetails().getDataSourceId())
                .setDataSourceType(type)
                .build());

        // Only the first returned metadata entry is used as the base; its version and artefact ID
        // are then overwritten with the new ones.
        DedupeMetadata.Builder newDedupeMetadataBuilder = dedupeMetadatasFromApi.getDataCount() > 0 ? DedupeMetadata.newBuilder(dedupeMetadatasFromApi.getData(0)) : DedupeMetadata.newBuilder();
        newDedupeMetadataBuilder.setVersion(version).setArtefactId(artefactId);

        // incremental mode relates only to the specific task, so will only make the decision by it
        if (message.getMetadata().isIncremental()) {
            newDedupeMetadataBuilder.setIncrementalRunTimestamp(message.getMetadata().getRunTimestamp());
        }
        // non-incremental mode relates to all executions, so will make the decision across them
        else {
            newDedupeMetadataBuilder.setNonIncrementalRunTimestamp(message.getMetadata().getRunTimestamp());
        }
        // In chunked mode every request repeats the same routing fields and full dedupe metadata,
        // and only the data slice differs.
        if (isChunked) {
            AtomicBoolean isFailed = new AtomicBoolean(false);
            // Released once, by either onError or onCompleted, so waiting on it covers both
            // outcomes of the stream.
            final CountDownLatch finishLatch = new CountDownLatch(1);
            StreamObserver<PushCrawlerUMDataResponse> responseObserver = new StreamObserver<PushCrawlerUMDataResponse>() {
                @Override
                public void onNext(PushCrawlerUMDataResponse response) {
                    logger.debug("Pushed crawled data with ID [{}] and version [{}] in chunks | Was data known?: {}", artefactId, version, response.getIsKnown());
                }

                @Override
                public void onError(Throwable t) {
                    Status status = Status.fromThrowable(t);
                    logger.warn("gRPC send data async failed: {}", status);
                    isFailed.set(true);
                    finishLatch.countDown();
                }

                @Override
                public void onCompleted() {
                    finishLatch.countDown();
                }
            };
            StreamObserver<PushCrawlerUMDataRequest> requestObserver =
                    asyncIngestionEndpoint.pushUMDataStream(responseObserver);
            try {
                // Splits the JSON into pieces of at most CHUNK_SIZE characters; for example,
                // 450,000 characters become three requests of 200,000, 200,000 and 50,000.
                Iterable<String> chunks = Splitter.fixedLength(CHUNK_SIZE).split(mapper.writeValueAsString(data));
                for (String chunk : chunks) {
                    PushCrawlerUMDataRequest req = PushCrawlerUMDataRequest.newBuilder()
                            .setPluginId(message.getPluginId())
                            .setDataSourceId(message.getDataSourceDetails().getDataSourceId())
                            .setTenantId(message.getTenantId())
                            .setDataSourceType(type)
                            .setCrawlerStatus(CrawlerStatus.OK.value)
                            .setArtefact(CrawlerData.newBuilder()
                                    .setData(chunk)
                                    .setVersion(version)
                                    .setDedupeMetadata(newDedupeMetadataBuilder.build())
                                    .build())
                            .build();
                    requestObserver.onNext(req);
                    // A latch already at zero while requests are still being sent means the server
                    // has closed the stream early, so sending stops.
                    if (finishLatch.getCount() == 0) {
                        throw new CrawlerWorkException(String.format("Async send data unexpected state for data [%s]", data));
                    }
                }
            } catch (RuntimeException e) {
                // Cancels the outgoing stream with the error before rethrowing, so the server does
                // not wait for more pieces.
                requestObserver.onError(e);
                throw new CrawlerWorkException(e);
            }
            // Mark the end of requests
            requestObserver.onCompleted();
            try {
                // Waits up to one minute after completing the request stream for the server to
                // close its side.
                boolean await = finishLatch.await(1, TimeUnit.MINUTES);
                if (!await) {
                    throw new CrawlerWorkException("1 minute await reached");
                }
                if (isFailed.get()) {
                    throw new CrawlerWorkException(String.format("Failed sending async push data in chunks; artifact: [%s] - version: [%s]", artefactId, version));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                logger.error("Thread error in async gRPC call: {}", e);
                throw new CrawlerWorkException(e);
            }
        } else {
            PushCrawlerUMDataResponse pushDataResponse = this.ingestionEndpoint.pushUMData(PushCrawlerUMDataRequest.newBuilder()
                    .setPluginId(message.getPluginId())
                    .setDataSourceId(message.getDataSourceDetails().getDataSourceId())
                    .setTenantId(message.getTenantId())
                    .setDataSourceType(type)
                    .setCrawlerStatus(CrawlerStatus.OK.value)
                    .setArtefact(CrawlerData.newBuilder()
                            .setData(mapper.writeValueAsString(data))
                            .setVersion(version)
                            .setDedupeMetadata(newDedupeMetadataBuilder.build())
                            .build())
                    .build());
            logger.debug("Pushed crawled data with ID [{}] and version [{}] | Was data known?: {}", artefactId, version, pushDataResponse.getIsKnown());
        }

        // Uses the metadata fetched before the push, not the updated copy that was sent.
        return decideToContinue(message, version, dedupeMetadatasFromApi);
    }

    /**
     * Like the chunked send, but the artefact body comes from a reader and is spliced between the
     * two halves of the serialized wrapper. The wrapper's JSON prefix is sent first, then the
     * escaped reader content, then the suffix. The reader and the remote source are closed whether
     * or not it succeeds.
     */
    public <D> boolean sendCrawledDataStreamAndDecideToContinue(M message, D data, Reader dataStream, DataSourceType type, String artefactId, String version) throws CrawlerWorkException {
        ArtefactDedupeUMMetadataResponse dedupeMetadatasFromApi = this.ingestionEndpoint.getArtefactDedupeUMMetadata(ArtefactDedupeUMMetadataRequest.newBuilder()
                .setTenantId(message.getTenantId())
                .setPluginId(message.getPluginId())
                .addArtefactId(artefactId)
                .setDataSourceId(message.getDataSourceDetails().getDataSourceId())
                .setDataSourceType(type)
                .build());

        DedupeMetadata.Builder newDedupeMetadataBuilder = dedupeMetadatasFromApi.getDataCount() > 0 ? DedupeMetadata.newBuilder(dedupeMetadatasFromApi.getData(0)) : DedupeMetadata.newBuilder();
        newDedupeMetadataBuilder.setVersion(version).setArtefactId(artefactId);

        // incremental mode relates only to the specific task, so will only make the decision by it
        if (message.getMetadata().isIncremental()) {
            newDedupeMetadataBuilder.setIncrementalRunTimestamp(message.getMetadata().getRunTimestamp());
        }
        // non-incremental mode relates to all executions, so will make the decision across them
        else {
            newDedupeMetadataBuilder.setNonIncrementalRunTimestamp(message.getMetadata().getRunTimestamp());
        }
        // Built once and reused by every request of the stream.
        DedupeMetadata newDedupeMetadata = newDedupeMetadataBuilder.build();

        AtomicBoolean isFailed = new AtomicBoolean(false);
        final CountDownLatch finishLatch = new CountDownLatch(1);
        StreamObserver<PushCrawlerUMDataResponse> responseObserver = new StreamObserver<PushCrawlerUMDataResponse>() {
            @Override
            public void onNext(PushCrawlerUMDataResponse response) {
                logger.debug("Pushed crawled data with ID [{}] and version [{}] in chunks | Was data known?: {}", artefactId, version, response.getIsKnown());
            }

            @Override
            public void onError(Throwable t) {
                Status status = Status.fromThrowable(t);
                logger.warn("gRPC send data async failed: {}", status);
                isFailed.set(true);
                finishLatch.countDown();
            }

            @Override
            public void onCompleted() {
                finishLatch.countDown();
            }
        };
        StreamObserver<PushCrawlerUMDataRequest> requestObserver =
                asyncIngestionEndpoint.pushUMDataStream(responseObserver);
        // The try-with-resources also closes the buffered reader if an exception leaves the block.
        try (BufferedReader bufferedReader = new BufferedReader(dataStream)) {
            String dataWrapperStr = mapper.writeValueAsString(data);
            // The serialized wrapper must contain the marker string so that it splits into exactly
            // two parts, the JSON before and after the point where the streamed body belongs.
            String[] dataWrapperParts = dataWrapperStr.split("@~DATA_STREAM~@");
            if (dataWrapperParts.length != 2) {
                throw new CrawlerWorkException(String.format("Streaming data wrapper had %d parts out of 2 expected", dataWrapperParts.length));
            }

            // The prefix is sent in CHUNK_SIZE pieces before any data is read from the reader.
            Iterable<String> chunks = Splitter.fixedLength(CHUNK_SIZE).split(dataWrapperParts[0]);
            for (String chunk : chunks) {
                PushCrawlerUMDataRequest req = prepareSendDataChunkReq(message, chunk, version, newDedupeMetadata, type);

                requestObserver.onNext(req);
                if (finishLatch.getCount() == 0) {
                    throw new CrawlerWorkException(String.format("Async send data unexpected state for data [%s]", data));
                }
            }

            char[] dataBuffer = new char[CHUNK_SIZE];
            // Returns the number of characters read, which can be fewer than CHUNK_SIZE, or -1 at
            // end of stream or on a premature EOF.
            int numOfBytesRead = readFromRemoteSourceInChunks(bufferedReader, dataBuffer);
            while (numOfBytesRead != -1) {
                // JSONObject.quote escapes the text and wraps it in quotes, and the substring
                // removes those quotes so the piece fits inside a JSON string in the wrapper; for
                // example, a"b becomes a\"b. Escaping can make a piece longer than CHUNK_SIZE.
                String escapedText = JSONObject.quote(String.valueOf(dataBuffer, 0, numOfBytesRead));
                PushCrawlerUMDataRequest req = prepareSendDataChunkReq(message, escapedText.substring(1, escapedText.length() - 1), version, newDedupeMetadata, type);

                requestObserver.onNext(req);
                if (finishLatch.getCount() == 0) {
                    throw new CrawlerWorkException(String.format("Async send data unexpected state for data [%s]", data));
                }
                dataBuffer = new char[CHUNK_SIZE];
                numOfBytesRead = readFromRemoteSourceInChunks(bufferedReader, dataBuffer);
            }
            // The reader and the remote source are closed before the suffix is sent, since all
            // body data has been read at this point.
            bufferedReader.close();
            dataStream.close();

            if (remoteSource != null) {
                remoteSource.close();
            }
            // The suffix completes the JSON document, and the server sees a whole document only
            // after these pieces arrive.
            Iterable<String> chunksPart2 = Splitter.fixedLength(CHUNK_SIZE).split(dataWrapperParts[1]);
            for (String chunk : chunksPart2) {
                PushCrawlerUMDataRequest req = prepareSendDataChunkReq(message, chunk, version, newDedupeMetadata, type);

                requestObserver.onNext(req);
                if (finishLatch.getCount() == 0) {
                    throw new CrawlerWorkException(String.format("Async send data unexpected state for data [%s]", data));
                }
            }
        } catch (RuntimeException | IOException e) {
            // On failure, both the reader and the remote source are closed, and close errors are
            // only logged so that the original error is still rethrown.
            try {
                dataStream.close();
                if (remoteSource != null) {
                    remoteSource.close();
                }
            } catch (IOException e1) {
                logger.error("Error closing remote data streams: {}", e1);
            }
            requestObserver.onError(e);
            throw new CrawlerWorkException(e);
        }
        // Mark the end of requests
        requestObserver.onCompleted();
        try {
            boolean await = finishLatch.await(1, TimeUnit.MINUTES);
            if (!await) {
                throw new CrawlerWorkException("1 minute await reached");
            }
            if (isFailed.get()) {
                throw new CrawlerWorkException(String.format("Failed sending async push data in chunks; artifact: [%s] - version: [%s]", artefactId, version));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.error("Thread error in async gRPC call: {}", e);
            throw new CrawlerWorkException(e);
        }

        return decideToContinue(message, version, dedupeMetadatasFromApi);
    }

    /**
     * Asks the subclass to prepare the next chunk and then reads up to CHUNK_SIZE characters.
     */
    private int readFromRemoteSourceInChunks(BufferedReader bufferedReader, char[] dataBuffer) throws IOException {
        try {
            // The hook runs before every read, including the last one that returns -1.
            requestStreamingDataFromRemote(CHUNK_SIZE);
            return bufferedReader.read(dataBuffer, 0, CHUNK_SIZE);
        } catch (EOFException e) {
            // premature end of file due to read timeout server side, retry next time.
            logger.error("Premature EOF due to server read timeout, Closing stream {}", e.getMessage());
            // A premature EOF is treated as end of stream, so the data read up to that point is
            // still sent followed by the suffix.
            return -1;
        }
    }

    /**
     * Override to request the next chunk of data from the remote source before it is read.
     */
    protected void requestStreamingDataFromRemote(int numOfBytes) throws IOException {
    }

    /**
     * Builds one streaming request; the literal status matches CrawlerStatus.OK.value.
     */
    private PushCrawlerUMDataRequest prepareSendDataChunkReq(M message, String chunk, String version, DedupeMetadata newDedupeMetadata, DataSourceType type) {
        return PushCrawlerUMDataRequest.newBuilder()
                .setPluginId(message.getPluginId())
                .setTenantId(message.getTenantId())
                .setDataSourceType(type)
                .setDataSourceId(message.getDataSourceDetails().getDataSourceId())
                .setCrawlerStatus("OK")
                .setArtefact(CrawlerData.newBuilder()
                        .setData(chunk)
                        .setVersion(version)
                        .setDedupeMetadata(newDedupeMetadata)
                        .build())
                .build();
    }

    /**
     * Returns true when there is no stored metadata, or no stored entry with this version. When an
     * entry with this version exists, incremental runs stop; non-incremental runs go on only if
     * that entry was stamped by an earlier run.
     */
    private boolean decideToContinue(M message, String version, ArtefactDedupeUMMetadataResponse dedupeMetadatasFromApi) {
        if (dedupeMetadatasFromApi.getDataCount() > 0) {
            // Any returned entry with the same version counts, whatever its artefact ID.
            Optional<DedupeMetadata> match = dedupeMetadatasFromApi.getDataList().stream().filter(d -> d.getVersion().equals(version)).findAny();
            if (match.isPresent()) {
                if (message.getMetadata().isIncremental()) {
                    logger.debug("Incremental mode - found known item - returning false");
                    // In incremental mode, an already known version means everything after it was
                    // crawled before.
                    return false;
                    // stop once we find already crawled page to dedupe
                } else {
                    logger.debug("Making decision on non-incremental deduping: got dedupe metadata with getNonIncrementalRunTimestamp = [{}], and in message we have getRunTimestamp = [{}], returning [{}]",
                            match.get().getNonIncrementalRunTimestamp(), message.getMetadata().getRunTimestamp(), match.get().getNonIncrementalRunTimestamp() < message.getMetadata().getRunTimestamp() ? "true" : "false");
                    // For example, a stored timestamp of 1000 and a message run timestamp of 1200
                    // give true (the data came from an earlier run), while equal timestamps of
                    // 1200 give false.
                    return match.get().getNonIncrementalRunTimestamp() < message.getMetadata().getRunTimestamp();
                    // stop once we find already crawled page executed within the same run to dedupe
                }
            } else {
                logger.debug("No dedupe metadata with matching version found");
            }
        } else {
            logger.debug("No dedupe metadata received");
        }
        return true;
    }

    /**
     * Applies the same dedupe decision without pushing anything, so a subclass can skip fetching
     * an artefact whose version is already known.
     */
    public boolean decideToContinueBeforeCrawling(M message, String version, String artefactId, DataSourceType type) {
        ArtefactDedupeUMMetadataResponse dedupeMetadatasFromApi = this.ingestionEndpoint.getArtefactDedupeUMMetadata(ArtefactDedupeUMMetadataRequest.newBuilder()
                .setTenantId(message.getTenantId())
                .setPluginId(message.getPluginId())
                .addArtefactId(artefactId)
                .setDataSourceId(message.getDataSourceDetails().getDataSourceId())
                .setDataSourceType(type)
                .build());

        return decideToContinue(message, version, dedupeMetadatasFromApi);
    }


    /**
     * Fetches dedupe metadata for all keys in one call, pushes every entry in one blocking
     * request, and returns how many artefacts the server reported as already known.
     */
    public int sendMultipleCrawledDataAndDecideToContinue(M message, Map<String, VersionAndData> data, DataSourceType type) throws JsonProcessingException, CrawlerWorkException {

        ArtefactDedupeUMMetadataResponse dedupeMetadatasFromApi = this.ingestionEndpoint.getArtefactDedupeUMMetadata(ArtefactDedupeUMMetadataRequest.newBuilder()
                .setPluginId(message.getPluginId())
                .addAllArtefactId(data.keySet())
                .setDataSourceId(message.getDataSourceDetails().getDataSourceId())
                .setDataSourceType(type)
                .build());

        // Indexed by artefact ID; if the service returns several entries for one ID, the last one
        // wins.
        Map<String, DedupeMetadata> dedupeMetadataByArtefactId = new HashMap<>();

        for (DedupeMetadata dedupeMetadata : dedupeMetadatasFromApi.getDataList()) {
            dedupeMetadataByArtefactId.put(dedupeMetadata.getArtefactId(), dedupeMetadata);
        }

        // The artefact list is given as an iterable over the map entries, so each entry's metadata
        // and JSON are built while the request is being assembled.
        PushMultipleCrawlerUMDataResponse pushMultipleCrawlerDataResponseDataResponse = this.ingestionEndpoint.pushMultipleUMData(PushMultipleCrawlerUMDataRequest.newBuilder()
                .setPluginId(message.getPluginId())
                .setDataSourceId(message.getDataSourceDetails().getDataSourceId())
                .setDataSourceType(type)
                .setTenantId(message.getTenantId())
                .setCrawlerStatus(CrawlerStatus.OK.value)
                .addAllArtefacts(() ->
                        data.entrySet().stream().map(entry -> {
                            try {

                                // Each entry starts from its stored metadata when one exists and
                                // then takes the new version and artefact ID.
                                DedupeMetadata.Builder dedupeMetadataBuilder = dedupeMetadataByArtefactId.containsKey(entry.getKey()) ? DedupeMetadata.newBuilder(dedupeMetadataByArtefactId.get(entry.getKey())) : DedupeMetadata.newBuilder();
                                dedupeMetadataBuilder
                                        .setVersion(entry.getValue().getVersion())
                                        .setArtefactId(entry.getKey());

                                // incremental mode relates only to the specific task, so will only make the decision by it
                                if (message.getMetadata().isIncremental()) {
                                    dedupeMetadataBuilder.setIncrementalRunTimestamp(message.getMetadata().getRunTimestamp());
                                }
                                // non-incremental mode relates to all executions, so will make the decision across them
                                else {
                                    dedupeMetadataBuilder.setNonIncrementalRunTimestamp(message.getMetadata().getRunTimestamp());
                                }

                                return CrawlerData.newBuilder()
                                        .setData(mapper.writeValueAsString(entry.getValue().getData()))
                                        .setDedupeMetadata(dedupeMetadataBuilder.build()).build();
                            } catch (JsonProcessingException e) {
                                // A serialization failure in the lambda is wrapped unchecked,
                                // since the lambda cannot throw a checked exception, and escapes
                                // from the method as a RuntimeException.
                                throw new RuntimeException(e);
                            }
                        }).iterator()
                )
                .build());

        Map<String, KnownArtefactResponseDescription> knownArtefactResponseDescriptionsByArtefactId = new HashMap<>();

        // Counts only responses flagged as known; artefacts missing from the response are counted
        // as not known.
        int knownArtefacts = 0;
        for (KnownArtefactResponseDescription knownArtefactResponseDescription : pushMultipleCrawlerDataResponseDataResponse.getKnownArtefactsList()) {
            knownArtefactResponseDescriptionsByArtefactId.put(knownArtefactResponseDescription.getArtefactId(), knownArtefactResponseDescription);
            if (knownArtefactResponseDescription.getIsKnown()) {
                knownArtefacts += 1;
            }
        }

        // Logs each pushed entry; an artefact ID with no response entry is logged as not known.
        for (Map.Entry<String, VersionAndData> entry : data.entrySet()) {
            logger.debug("Pushed crawled data with ID [{}] and version [{}] | Was data known?: {}", entry.getKey(), entry.getValue().getVersion(), knownArtefactResponseDescriptionsByArtefactId.containsKey(entry.getKey()) && knownArtefactResponseDescriptionsByArtefactId.get(entry.getKey()).getIsKnown());
        }

        // The caller receives a count rather than a continue flag, and no dedupe decision is made
        // here.
        return knownArtefacts;
    }

    /**
     * Defaults to chunked streaming.
     */
    public <D> boolean sendCrawledDataAndDecideToContinue(M message, D data, DataSourceType type, String artefactId, String version) throws JsonProcessingException, CrawlerWorkException {
        return sendCrawledDataAndDecideToContinue(message, data, type, artefactId, version, true);
    }

    /**
     * Returns each artefact ID from the response mapped to its known flag; Collectors.toMap throws
     * IllegalStateException if the response repeats an artefact ID.
     */
    public Map<String, Boolean> getKnownArtefacts(Collection<KnownArtefactRequestDescription> artefactIds, String dataSourceId, DataSourceType type) {
        return this.ingestionEndpoint.checkWhichUMArtefactsAreKnown(CheckWhichUMArtefactsAreKnownRequest.newBuilder()
                .setTenantId(tenantId)
                .setPluginId(pluginId)
                .setDataSourceId(dataSourceId)
                .setDataSourceType(type)
                .addAllArtefacts(artefactIds)
                .build()).getArtefactsList().stream().collect(
                Collectors.toMap(
                        KnownArtefactResponseDescription::getArtefactId,
                        KnownArtefactResponseDescription::getIsKnown
                )
        );

    }

    /**
     * Pushes a serialized task to the given queue; serialization or gRPC failures become
     * CrawlerWorkException, except an expired token, which is refreshed before the push is
     * retried.
     */
    public void sendCrawlerTaskMessage(M message, Queue queue) throws CrawlerWorkException {
        try {
            ingestionEndpoint.pushUMMessage(PushCrawlerUMMessageRequest.newBuilder()
                    .setPluginId(message.getPluginId())
                    .setNetworkId(message.getDataSourceDetails().getNetworkId())
                    .setQueue(queue)
                    .setTenantId(message.getTenantId())
                    .setMessage(mapper.writeValueAsString(message)).build());
        } catch (JsonProcessingException e) {
            throw new CrawlerWorkException(e);

        } catch (StatusRuntimeException e) {
            // Only UNAUTHENTICATED leads to a refresh; any other status fails at once.
            if (e.getStatus().getCode() != Status.Code.UNAUTHENTICATED) throw new CrawlerWorkException(e);
            logger.warn("Got unauthorized, refreshing token..");
            try {
                refreshAuthToken();
            } catch (CrawlerAuthenticationException e1) {
                throw new CrawlerWorkException(e1);
            }
            // Retries by calling itself, so a push that is refused again after a successful
            // refresh repeats the same cycle.
            sendCrawlerTaskMessage(message, queue);
        }
    }

    /**
     * New tasks go to NORMAL unless a queue is given.
     */
    public void sendCrawlerTaskMessage(M message) throws CrawlerWorkException {
        sendCrawlerTaskMessage(message, Queue.NORMAL);
    }

    /**
     * Creates a message of the requested class through its no-argument constructor and gives it
     * the tenant, plugin, metadata and data source details of the old message.
     */
    public <V extends CrawlerMessage> V generateNewMessage(Class<V> cls, CrawlerMessage oldMsg) throws IllegalAccessException, InstantiationException {
        V msg = cls.newInstance();
        msg.setTenantId(oldMsg.getTenantId());
        msg.setPluginId(oldMsg.getPluginId());
        msg.setMetadata(oldMsg.getMetadata());
        msg.setDataSourceDetails(oldMsg.getDataSourceDetails());
        return msg;
    }

    /**
     * Acks using the plugin and network IDs carried in the message.
     */
    protected void ackMessage(CrawlerJobWrapper crawlerJob) {
        ackMessage(crawlerJob.getMessageId(), crawlerJob.getTenantId(), crawlerJob.getMessage().getPluginId(), crawlerJob.getMessage().getDataSourceDetails().getNetworkId());
    }

    /**
     * The ack names activeQueue, so it must be sent before the next poll changes the rotation;
     * each job is handled within the same loop pass as its poll.
     */
    protected void ackMessage(String messageId, String tenantId, String pluginId, String networkId) {
        logger.debug("ACKing message with ID [{}] of tenant [{}]", messageId, tenantId);
        this.ingestionEndpoint.ackUMMessage(AckCrawlerUMMessageRequest.newBuilder()
                .setPluginId(pluginId)
                .setNetworkId(networkId)
                .setMessageId(messageId)
                .setQueue(activeQueue)
                .setTenantId(tenantId)
                .build());
    }

    /**
     * Adds one to the failure count, records the error and due time in the metadata, pushes the
     * updated message to RETRIES, and then acks the original.
     */
    protected void scheduleRetryForMessage(CrawlerJobWrapper crawlerJob, String errorMessage, Date delayUntil) throws JsonProcessingException {
        CrawlerJobMetadata updatedMetadata = crawlerJob.getMessage().getMetadata()
                .setFailures(crawlerJob.getMessage().getMetadata().getFailures() + 1)
                .setErrorMessage(errorMessage)
                .setDelayUntil(delayUntil.getTime());
        CrawlerMessage updatedMessage = crawlerJob.getMessage().setMetadata(updatedMetadata);
        // The push comes before the ack, so if it throws, the original is not acked.
        this.ingestionEndpoint.pushUMMessage(PushCrawlerUMMessageRequest.newBuilder()
                .setQueue(Queue.RETRIES)
                .setMessage(mapper.writeValueAsString(updatedMessage))
                .setTenantId(crawlerJob.getTenantId())
                .setPluginId(crawlerJob.getMessage().getPluginId())
                .setNetworkId(crawlerJob.getMessage().getDataSourceDetails().getNetworkId())
                .build());
        // Acking removes the original from the queue it was polled from, which leaves only the
        // copy on RETRIES.
        ackMessage(crawlerJob);
    }

    /**
     * Buries a message that never became a job by pushing its raw JSON unchanged to the DLQ, under
     * this crawler's own plugin and network IDs, and then acking it.
     */
    protected void buryMessage(PollCrawlerUMMessageResponse pollWrapper) {
        this.ingestionEndpoint.pushUMMessage(PushCrawlerUMMessageRequest.newBuilder()
                .setQueue(Queue.DLQ)
                .setMessage(pollWrapper.getMessage().getJson())
                .setTenantId(pollWrapper.getTenantId())
                .setPluginId(pluginId)
                .setNetworkId(networkId)
                .build());
        ackMessage(pollWrapper.getMessageId(), pollWrapper.getTenantId(), pluginId, networkId);
    }

    /**
     * Buries a parsed job by pushing its serialized message to the DLQ and then acking the
     * original.
     */
    protected void buryMessage(CrawlerJobWrapper crawlerJob) throws JsonProcessingException {
        this.ingestionEndpoint.pushUMMessage(PushCrawlerUMMessageRequest.newBuilder()
                .setQueue(Queue.DLQ)
                .setMessage(mapper.writeValueAsString(crawlerJob.getMessage()))
                .setTenantId(crawlerJob.getTenantId())
                .setPluginId(crawlerJob.getMessage().getPluginId())
                .setNetworkId(crawlerJob.getMessage().getDataSourceDetails().getNetworkId())
                .build());
        ackMessage(crawlerJob);
    }

    /**
     * Starts an orderly channel shutdown and does not wait for calls in progress to finish.
     */
    protected void shutdown() {
        logger.info("shutting down GRPC channel");
        grpcChannel.shutdown();
        logger.info("GRPC channel shutdown complete");
    }

    /**
     * Only clears the flag; the thread exits after its current loop iteration and then shuts the
     * channel down.
     */
    public void stop() {
        logger.info("shutting down crawler");
        isRunning.set(false);
    }

    /**
     * Returns the current time moved back by yearsBack years; for example, with 2 years back, 2
     * years before now.
     */
    public Date getOldestValidDate() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.YEAR, -1 * yearsBack);
        return cal.getTime();
    }

    public int getYearsBack() {
        return yearsBack;
    }

    /**
     * Joins the current username and the arguments with slashes, writing null values as "null";
     * for example, username u with arguments a and null gives u/a/null.
     */
    public String generateDataId(String... args) {
        Joiner joiner = Joiner.on("/").useForNull("null");
        List<String> paths = new LinkedList<>(Arrays.asList(args));
        paths.add(0, username);
        return joiner.join(paths);
    }

    public C getClient() {
        return client;
    }

    /**
     * Returns null for a key absent from the current package, and throws NullPointerException
     * before any job has set the package.
     */
    public CrawlerFilters getFilterValues(String filterKey) {
        return crawlerCredentialsPackage.getFiltersMap().get(filterKey);
    }

    public String getUsername() {
        return username;
    }

    public URL getEndpoint() {
        return endpoint;
    }

    public ObjectMapper getMapper() {
        return mapper;
    }

    /**
     * Called after every credentials switch, so the subclass must rebuild or reconfigure its
     * client from endpoint, username and passwordOrToken each time.
     */
    public abstract void initOrUpdateClient();

    /**
     * Returns a success or failure result for execute to ack or retry, or null when the job has
     * already been re-queued and acked.
     */
    protected abstract CrawlerJobResult crawlItem(CrawlerJobWrapper<M> crawlerJobWrapper);

    /**
     * Called once for each credential in the package, each time after the client has been rebuilt
     * with that credential.
     */
    protected abstract ProbeResultMetadata.Builder probe(CrawlerJobWrapper<M> crawlerJob);

    public CrawlerEndpointServiceGrpc.CrawlerEndpointServiceBlockingStub getIngestionEndpoint() {
        return ingestionEndpoint;
    }

    public String getTenantId() {
        return tenantId;
    }
}
