/*
 * Runs a polling loop that pulls one queued message at a time from an ingestion API, checks its
 * credentials, and sends it either to a probe that tries every credential set or to the subclass
 * crawl. It then acks, retries or dead-letters the message according to the result. run() repeats
 * executeSingleLoop until stop() clears isRunning, then calls shutdown(). For each job, the
 * endpoint and credentials are set before the subclass rebuilds its client, so the client always
 * sees the current username, passwordOrToken and endpoint. Helper methods let subclass crawls push
 * data, check which artefacts are known, enqueue follow-up messages and build data ids prefixed
 * with the username.
 */
package com.torrotro.agatha.crawlers;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.torrotro.agatha.AgathaConfiguration;
import com.torrotro.agatha.crawlers.api.IngestionApi;
import com.torrotro.agatha.crawlers.api.IngestionApiImpl;
import com.torrotro.agatha.crawlers.api.IngestionApiRestImpl;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.messages.CrawlerJobResult;
import com.torrotro.agatha.crawlers.messages.CrawlerJobWrapper;
import com.torrotro.agatha.logging.AgathaLogger;
import com.torrotro.impact.api.AckUmMessagesVM;
import com.torrotro.impact.api.ArtefactIsKnownVM;
import com.torrotro.impact.api.BaseCrawlerMessage;
import com.torrotro.impact.api.CheckWhichUMArtefactsAreKnownRequestVM;
import com.torrotro.impact.api.CrawlerCredentialsDTO;
import com.torrotro.impact.api.CrawlerJobMetadata;
import com.torrotro.impact.api.CrawlerMessageWithCredentials;
import com.torrotro.impact.api.CrawlerProbeResultVM;
import com.torrotro.impact.api.DataSourceTypeEnum;
import com.torrotro.impact.api.KnownArtefactRequestDescriptionVM;
import com.torrotro.impact.api.PerformaceStats;
import com.torrotro.impact.api.ProbeResultMetadataVM;
import com.torrotro.impact.api.PullMessagesWithStreamingResponseVM;
import com.torrotro.impact.api.PushCrawlerUMDataHelper;
import com.torrotro.impact.api.PushCrawlerUMMessagesRequestVM;
import com.torrotro.impact.api.PushProbeUMStatusRequestVM;

import java.io.Closeable;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.MDC;

/**
 * C is the client type that the subclass builds in initOrUpdateClient and exposes through
 * getClient, M is the message type taken by the push helpers, and R is a closeable source held in
 * remoteSource.
 */
public abstract class AbstractCrawler<C, M extends BaseCrawlerMessage, R extends Closeable> implements Runnable {
    private final String pluginId;
    /**
     * Starts true; run() checks it only between iterations, so after stop() the job in progress
     * finishes before the loop exits.
     */
    protected final AtomicBoolean isRunning = new AtomicBoolean(true);
    protected final AtomicBoolean shouldBlockAllThreads = new AtomicBoolean(false);
    private final String tenantId;
    private AgathaLogger logger;
    /**
     * Index of the credential set to use next; it persists across jobs and wraps in
     * switchCredentials.
     */
    private int currentCredentialsIndex;
    protected final ObjectMapper mapper;
    private final int yearsBack;
    int sleepMs;
    int retryDelayMin;
    protected C client;
    R remoteSource;
    protected CrawlerCredentialsDTO crawlerCredentialsPackage;
    protected URL endpoint;
    protected String username;
    private String networkId;
    String passwordOrToken;
    double throttleFactor = 1.0d;
    /**
     * Holds the delay time of the most recently scheduled retry.
     */
    protected Date retryQueueDelayedUntil;

    private final IngestionApi ingestionApi;

    /**
     * The mapper must exist before the provider is applied, because the provider receives it to
     * build the ingestion API; createMapper is overridable but runs inside this constructor,
     * before subclass fields are initialised.
     */
    public AbstractCrawler(String pluginId, Function<ObjectMapper, IngestionApi> ingestionApiProvider) {
        this.logger = AgathaLogger.getLogger(this, AbstractCrawler.class);
        this.pluginId = pluginId;
        this.networkId = AgathaConfiguration.getNetworkId();
        this.tenantId = AgathaConfiguration.getTenantId();
        this.yearsBack = AgathaConfiguration.getCrawlMaxYearsBack();
        this.sleepMs = AgathaConfiguration.getCrawlerSleepMs();
        this.retryDelayMin = AgathaConfiguration.getCrawlerRetryDelayMin();
        this.mapper = createMapper();
        this.ingestionApi = ingestionApiProvider.apply(mapper);
    }

    /**
     * Default wiring builds a REST-backed ingestion API around this crawler's mapper.
     */
    public AbstractCrawler(String pluginId) {
        this(pluginId, mapper -> new IngestionApiImpl(new IngestionApiRestImpl(mapper)));
    }

    protected ObjectMapper createMapper() {
        ObjectMapper created = new ObjectMapper();
        // Ignoring unknown properties lets responses carry fields the DTOs lack without failing
        // deserialisation.
        created.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return created;
    }

    void setCredentials(String username, String passwordOrToken) {
        this.username = username;
        this.passwordOrToken = passwordOrToken;
    }

    public void setThrottleFactor(double throttleFactor) {
        this.throttleFactor = throttleFactor;
    }

    /**
     * Switches the active credentials to the next ones in circular order
     */
    protected void switchCredentials(List<CrawlerCredentialsDTO.CredentialsWrapper> credentialsList) {

        // Wraps to the start when the index runs past the end, including after a job brings a
        // shorter list; with 2 credentials and a stored index of 5 it restarts at 0. An empty list
        // would fail in get below, so callers check for emptiness first.
        this.currentCredentialsIndex = (currentCredentialsIndex >= credentialsList.size()) ? 0 : currentCredentialsIndex;
        CrawlerCredentialsDTO.CredentialsWrapper credentials = credentialsList.get(this.currentCredentialsIndex);

        setCredentials(credentials.getUsername(), credentials.getPassword());

        // Post-increment means successive calls with three credentials use indices 0, 1, 2, 0 and
        // so on.
        currentCredentialsIndex++;

    }

    /**
     * Default maps the exception to a failed result carrying its message; subclasses may override
     * it to decide differently.
     */
    protected CrawlerJobResult handleCrawlerException(CrawlerJobWrapper crawlerJob, CrawlerWorkException e) {
        return CrawlerJobResult.fail(e.getMessage());
    }

    @Override
    public void run() {
        // Seeds the logging context with the thread name; execute later extends it with job
        // details.
        MDC.put("crawlerName", Thread.currentThread().getName());
        while (isRunning.get()) {
            executeSingleLoop();
        }
        shutdown();
    }

    /**
     * Every exception is caught here so that one bad job cannot end the run() loop; a job that
     * throws is only logged and is neither acked nor retried.
     */
    protected void executeSingleLoop() {
        Optional<CrawlerJobWrapper> crawlerJob = Optional.empty();
        try {
            Optional<CrawlerMessageWithCredentials> pollResponse = pollWorkQueue();
            if (!pollResponse.isPresent())
                return;

            crawlerJob = handlePollResponse(pollResponse.get());

            if (crawlerJob.isPresent())
                handleValidMessage(crawlerJob.get());

        } catch (CrawlerWorkException e) {
            // crawlerJob is present only when handlePollResponse returned, which tells a failure
            // inside the job apart from one during polling or credential checks.
            if (crawlerJob.isPresent())
                logger.error("Error while processing job [{}]: {}", crawlerJob.get(), e);
            else
                logger.error("Severe error: {}", e);
        } catch (Exception e) {
            // The logging call is itself guarded, so a failing logger falls back to printing the
            // stack trace instead of killing the thread.
            try {
                logger.error("Uncatched exception: [{}]", e);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Order matters: the endpoint and credentials must be set before initOrUpdateClient, because
     * the client is built from those fields.
     */
    private void handleValidMessage(CrawlerJobWrapper crawlerJob) throws CrawlerWorkException {
        crawlerCredentialsPackage = crawlerJob.getCredentialsPackage();

        // Guards switchCredentials below, which would fail on an empty list.
        if (crawlerCredentialsPackage.getCredentials().isEmpty()) {
            throw new CrawlerWorkException("Crawler credentials wrapper doesn't include any credentials!");
        }

        try {
            endpoint = new URL(crawlerCredentialsPackage.getEndpoint());
        } catch (MalformedURLException e) {
            // A malformed endpoint becomes a CrawlerWorkException, which executeSingleLoop logs
            // without acking or retrying the message.
            throw new CrawlerWorkException(e);
        }

        switchCredentials(crawlerCredentialsPackage.getCredentials());

        initOrUpdateClient();
        execute(crawlerJob);
    }

    protected void execute(CrawlerJobWrapper crawlerJob) throws CrawlerWorkException {
        // Extends the logging context with tenant, plugin, network and data source, so log lines
        // from this job can be traced.
        MDC.put("crawlerName", Thread.currentThread().getName() + "-" + this.tenantId + "-" + this.pluginId + "-" + this.networkId + "-" + crawlerJob.getMessage().getDataSourceDetails().getDataSourceId());
        CrawlerJobResult jobResult;

        // A non-null probe id selects the probe path; otherwise the subclass crawls the item.
        if (crawlerJob.getMessage().getProbeId() != null) {
            jobResult = handleProbeMessage(crawlerJob);
        } else {
            jobResult = crawlItem(crawlerJob);
        }

        if (jobResult == null) {
            // NOTE: a null result means the job is neither acked nor retried
            return;
        }

        if (jobResult.isSuccess())
            successJobResult(crawlerJob);
        else
            failureJobResult(crawlerJob, jobResult);
    }

    private void failureJobResult(CrawlerJobWrapper crawlerJob, CrawlerJobResult jobResult) throws CrawlerWorkException {
        retryOrBuryMessage(crawlerJob, jobResult.getErrorMessage());
    }

    private void successJobResult(CrawlerJobWrapper crawlerJob) {
        ackMessage(crawlerJob);
    }

    /**
     * Probes once per credential set, rotating after each probe. handleValidMessage has already
     * selected one set, so with 3 credentials starting at index 0 the probes use sets 0, 1 and 2.
     * The last rotation leaves set 0 active and the next index at 1.
     */
    private CrawlerJobResult handleProbeMessage(CrawlerJobWrapper crawlerJob) {
        PushProbeUMStatusRequestVM pushProbeUMStatusRequestVM = new PushProbeUMStatusRequestVM();
        pushProbeUMStatusRequestVM
                .setProbeId(crawlerJob.getMessage().getProbeId())
                .setDataSourceId(crawlerJob.getMessage().getDataSourceDetails().getDataSourceId())
                .setProbeStatus(new CrawlerProbeResultVM().setResults(new ArrayList<>()))
                .setPluginId(this.pluginId)
                .setTenantId(this.tenantId);

        for (int i = 0; i < crawlerJob.getCredentialsPackage().getCredentials().size(); i++) {
            ProbeResultMetadataVM probe = probe(crawlerJob);
            pushProbeUMStatusRequestVM.getProbeStatus().getResults().add(probe);
            switchCredentials(crawlerJob.getCredentialsPackage().getCredentials());
            initOrUpdateClient();
        }

        // A failed push becomes a failed result, which sends the message down the retry path
        // instead of throwing.
        try {
            ingestionApi.pushProbeUmStatus(pushProbeUMStatusRequestVM);
            return CrawlerJobResult.success();
        } catch (Exception e) {
            return CrawlerJobResult.fail(e.getMessage());
        }
    }

    /**
     * The comparison is strictly greater: with a maximum of 3, messages showing 0 to 3 failures
     * are retried, and a message arriving with 4 goes to the dead-letter queue.
     */
    private void retryOrBuryMessage(CrawlerJobWrapper crawlerJob, String errorMessage) throws CrawlerWorkException {
        if (crawlerJob.getMessage().getMetadata().getFailures() > AgathaConfiguration.getCrawlerMaxRetry()) {
            logger.error("Error while processing job, too much failures, sending to DLQ [{}]: {}", crawlerJob.getMessage(), errorMessage);
            buryMessage(crawlerJob);
        } else {
            logger.error("Error while processing job, failure count did not exceed threshold, sending to retry queue [{}]: {}", crawlerJob.getMessage(), errorMessage);
            // The retry time is now plus retryDelayMin minutes, computed with Joda time.
            Date delayUntil = new DateTime(new Date()).plusMinutes(retryDelayMin).toDate();
            scheduleRetryForMessage(crawlerJob, errorMessage, delayUntil);
            this.retryQueueDelayedUntil = delayUntil;
        }
    }

    // Polls the work queue and takes the first pulled message, if any
    protected Optional<CrawlerMessageWithCredentials> pollWorkQueue() {
        // Only the first pulled message is used; this method does not return any others in the
        // response.
        PullMessagesWithStreamingResponseVM responseVM = ingestionApi.pullUMMessage(pluginId, networkId);
        if (responseVM.getMessages().isEmpty()) {
            return Optional.empty();
        } else {
            return Optional.of(responseVM.getMessages().get(0));
        }
    }

    /**
     * Returns empty when the credentials are missing or empty, after scheduling a retry or burial.
     * The wrapper built for that case has null credentials, which the retry and bury paths never
     * read.
     */
    protected Optional<CrawlerJobWrapper> handlePollResponse(CrawlerMessageWithCredentials pollWrapper) throws CrawlerWorkException {
        BaseCrawlerMessage message = pollWrapper.getMessage();

        final Optional<CrawlerCredentialsDTO> crawlerCredentials = Optional.ofNullable(pollWrapper.getCredentials());

        final Optional<List<CrawlerCredentialsDTO.CredentialsWrapper>> nonEmptyListOfCredentials = crawlerCredentials
                .map(CrawlerCredentialsDTO::getCredentials).filter(l -> !l.isEmpty());

        if (!nonEmptyListOfCredentials.isPresent()) {
            // retry or bury this message
            logger.error("Credentials list from Ingestion API is empty!");
            retryOrBuryMessage(
                    new CrawlerJobWrapper(pollWrapper.getMessageId(), pollWrapper.getTenantId(), message, null),
                    "Credentials list from Ingestion API is empty!"
            );
            return Optional.empty();
        }

        // Crawler config is optional; when present it resets the logger's reporting switch and
        // level for each message.
        crawlerCredentials.map(CrawlerCredentialsDTO::getCrawlerConfig).ifPresent(config -> {
            logger.setLogReportingEnabled(config.isLogReportingEnabled());
            logger.setCurrentLogReportLevel(config.getCurLogReportLevel());
        });

        // Tags later log lines with the data source of the message being handled.
        logger.setDataSourceDetails(pluginId, networkId, pollWrapper.getDataSourceId());

        logger.info("Got a [{}] message", message.getClass().getSimpleName());

        return Optional.of(
                new CrawlerJobWrapper(pollWrapper.getMessageId(), pollWrapper.getTenantId(), message, crawlerCredentials.orElse(null))
        );
    }

    /**
     * Returns true when the ingestion API reports the pushed artefact as not yet known, so a crawl
     * can stop once it reaches data it has already sent.
     */
    public <D> boolean sendCrawledDataAndDecideToContinue(M message, D data, DataSourceTypeEnum type, String artefactId, String version) throws CrawlerWorkException {
        Map<String, Object> pushDataPayload = prepareCrawlerData(message, data, type, artefactId, version);
        return !(ingestionApi.pushUMData(pushDataPayload).isKnown());
    }

    private <D> Map<String, Object> prepareCrawlerData(M message, D data, DataSourceTypeEnum type, String artefactId, String version) {
        return PushCrawlerUMDataHelper.prepareCrawlerData(message, data, type, artefactId, version, AgathaConfiguration.getTenantId(), pluginId);
    }

    public <D> boolean sendCrawledDataStreamAndDecideToContinue(M message, D data, Reader dataStream, DataSourceTypeEnum type, String artefactId, String version) throws CrawlerWorkException {
        Map<String, Object> pushDataPayload = prepareCrawlerData(message, data, type, artefactId, version);
        return !(ingestionApi.pushUMDataAsSource(pushDataPayload, dataStream).isKnown());
    }

    /**
     * Sends the same known-check without any data, so a crawl can decide whether to fetch an
     * artefact before downloading it.
     */
    public boolean decideToContinueBeforeCrawling(M message, String version, String artefactId, DataSourceTypeEnum type) {
        Map<String, Object> pushDataPayload = prepareCrawlerData(message, null, type, artefactId, version);
        return !(ingestionApi.pushUMData(pushDataPayload).isKnown());
    }

    /**
     * Maps each artefact id to its known flag; duplicate ids in the response would make
     * Collectors.toMap throw IllegalStateException.
     */
    public Map<String, Boolean> getKnownArtefacts(List<KnownArtefactRequestDescriptionVM> artefacts, String dataSourceId, DataSourceTypeEnum type) {
        CheckWhichUMArtefactsAreKnownRequestVM vm = new CheckWhichUMArtefactsAreKnownRequestVM();
        vm.setArtefacts(artefacts);
        vm.setDataSourceId(dataSourceId);
        vm.setDataSourceType(type);
        vm.setPluginId(pluginId);
        vm.setTenantId(tenantId);

        return ingestionApi.checkWhichUMArtefactsAreKnown(vm).getArtefacts()
                .stream()
                .collect(Collectors.toMap(ArtefactIsKnownVM::getArtefactId, ArtefactIsKnownVM::getIsKnown));
    }

    /**
     * Enqueues a follow-up message: the tenant comes from configuration, while the plugin, data
     * source and network come from the message itself.
     */
    public void sendCrawlerTaskMessage(BaseCrawlerMessage message) throws CrawlerWorkException {
        final PushCrawlerUMMessagesRequestVM push = new PushCrawlerUMMessagesRequestVM()
                .setDataSourceId(message.getDataSourceDetails().getDataSourceId())
                .setPluginId(message.getPluginId())
                .setTenantId(AgathaConfiguration.getTenantId())
                .setNetworkId(message.getDataSourceDetails().getNetworkId())
                .setMessages(Collections.singletonList(message));

        ingestionApi.pushUMMessage(push);
    }

    /**
     * Creates a new message of the given class, copying tenant id, plugin id, metadata and data source details
     * from the supplied message.
     * <p>
     * Note: not all values are copied
     */
    public <V extends BaseCrawlerMessage> V generateNewMessage(Class<V> cls, BaseCrawlerMessage oldMsg) throws IllegalAccessException, InstantiationException {
        // Needs an accessible no-argument constructor; reflection failures reach the caller as the
        // declared exceptions.
        V msg = cls.newInstance();
        msg.setTenantId(oldMsg.getTenantId());
        msg.setPluginId(oldMsg.getPluginId());
        msg.setMetadata(oldMsg.getMetadata());
        msg.setDataSourceDetails(oldMsg.getDataSourceDetails());
        return msg;
    }

    protected void ackMessage(CrawlerJobWrapper crawlerJob) {
        ackMessage(crawlerJob.getMessageId(), crawlerJob.getTenantId(), crawlerJob.getMessage().getPluginId(), crawlerJob.getMessage().getDataSourceDetails().getDataSourceId(), crawlerJob.getMessage().getDataSourceDetails().getNetworkId());
    }

    /**
     * The tenantId parameter is used only in the log line; the ack payload takes the tenant from
     * configuration.
     */
    protected void ackMessage(String messageId, String tenantId, String pluginId, String dataSourceId, String networkId) {
        logger.debug("ACKing message with ID [{}] of tenant [{}]", messageId, tenantId);

        AckUmMessagesVM ackUmMessagesVM = new AckUmMessagesVM()
                .setNetworkId(networkId)
                .setPluginId(pluginId)
                .setTenantId(AgathaConfiguration.getTenantId())
                .setDataSourceId(dataSourceId)
                .setMessageIds(Collections.singletonList(messageId))
                .setPerformaceStats(getPerformanceStats());
        ingestionApi.ackUmMessages(ackUmMessagesVM);

    }

    /**
     * Default sends no stats with the ack; subclasses can override it to report their own numbers.
     */
    protected PerformaceStats getPerformanceStats() {
        return null;
    }

    /**
     * Increments the failure count, records the error and sets the delay on the message's
     * metadata, then re-pushes the message. The ack comes last, so if the push throws, the
     * original is not acked.
     */
    private void scheduleRetryForMessage(CrawlerJobWrapper crawlerJob, String errorMessage, Date delayUntil) throws CrawlerWorkException {
        CrawlerJobMetadata updatedMetadata = crawlerJob.getMessage().getMetadata()
                .setFailures(crawlerJob.getMessage().getMetadata().getFailures() + 1)
                .setErrorMessage(errorMessage)
                .setDelayUntil(delayUntil.getTime());

        BaseCrawlerMessage updatedMessage = crawlerJob.getMessage().setMetadata(updatedMetadata);

        final PushCrawlerUMMessagesRequestVM push = new PushCrawlerUMMessagesRequestVM()
                .setDataSourceId(crawlerJob.getMessage().getDataSourceDetails().getDataSourceId())
                .setPluginId(crawlerJob.getMessage().getPluginId())
                .setTenantId(AgathaConfiguration.getTenantId())
                .setNetworkId(crawlerJob.getMessage().getDataSourceDetails().getNetworkId())
                .setMessages(Collections.singletonList(updatedMessage));

        ingestionApi.pushUMMessage(push);

        // Acking removes the original from the queue once its retry copy has been enqueued.
        ackMessage(crawlerJob);
    }

    /**
     * Pushes the unchanged message with the DLQ flag set, then acks the original so it stops being
     * delivered.
     */
    private void buryMessage(CrawlerJobWrapper crawlerJob) throws CrawlerWorkException {
        final PushCrawlerUMMessagesRequestVM push = new PushCrawlerUMMessagesRequestVM()
                .setDlq(true)
                .setDataSourceId(crawlerJob.getMessage().getDataSourceDetails().getDataSourceId())
                .setPluginId(crawlerJob.getMessage().getPluginId())
                .setTenantId(AgathaConfiguration.getTenantId())
                .setNetworkId(crawlerJob.getMessage().getDataSourceDetails().getNetworkId())
                .setMessages(Collections.singletonList(crawlerJob.getMessage()));

        ingestionApi.pushUMMessage(push);

        ackMessage(crawlerJob);
    }

    /**
     * Hook that runs once after the loop ends; it does nothing by default.
     */
    protected void shutdown() {
    }

    /**
     * Only clears the flag; the thread exits after its current iteration completes.
     */
    void stop() {
        logger.info("shutting down crawler");
        isRunning.set(false);
    }

    /**
     * Goes back yearsBack years from now on the calendar; with yearsBack 2, a call returns the
     * same moment two years earlier.
     */
    public Date getOldestValidDate() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.YEAR, -1 * (yearsBack)); // number of years in past
        return cal.getTime();
    }

    public int getYearsBack() {
        return yearsBack;
    }

    /**
     * With username "bob" and arguments "repo" and null, this returns "bob/repo/null". The
     * argument array is copied into a LinkedList because the Arrays.asList view cannot grow when
     * the username is inserted first.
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
     * Reads from the package set by handleValidMessage, so before the first job it has nothing to
     * read.
     */
    public List<String> getFilterValues(String filterKey) {
        return crawlerCredentialsPackage.getFilterValues(filterKey);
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
     * Called after the endpoint and credentials are set, and again after each rotation during
     * probing, so it must rebuild or update the client from the current fields.
     */
    public abstract void initOrUpdateClient();

    /**
     * A null return means the job is neither acked nor retried.
     */
    protected abstract CrawlerJobResult crawlItem(CrawlerJobWrapper crawlerJob);

    /**
     * Called once per credential set, with the client already built for the current set.
     */
    protected abstract ProbeResultMetadataVM probe(CrawlerJobWrapper crawlerJob);

    public String getTenantId() {
        return tenantId;
    }

    public IngestionApi getIngestionApi() {
        return ingestionApi;
    }

    public String getPluginId() {
        return pluginId;
    }
}
