package com.torrotro.agatha.crawlers.api;

import akka.http.javadsl.model.ContentTypes;
import akka.http.javadsl.model.HttpEntities;
import akka.http.javadsl.model.HttpEntity;
import akka.http.javadsl.model.HttpRequest;
import akka.stream.javadsl.StreamConverters;
import akka.util.ByteString;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.agatha.AgathaConfiguration;
import com.torrotro.agatha.crawlers.CrawlerInputStream;
import com.torrotro.impact.api.AckUmMessagesVM;
import com.torrotro.impact.api.CheckWhichUMArtefactsAreKnownRequestVM;
import com.torrotro.impact.api.CheckWhichUMArtefactsAreKnownResponseVM;
import com.torrotro.impact.api.CrawlerResourcesMetrics;
import com.torrotro.impact.api.PluginRuntimeConfig;
import com.torrotro.impact.api.PullMessagesWithStreamingRequestVM;
import com.torrotro.impact.api.PullMessagesWithStreamingResponseVM;
import com.torrotro.impact.api.PushCrawlerUMDataResponseVM;
import com.torrotro.impact.api.PushCrawlerUMMessagesRequestVM;
import com.torrotro.impact.api.PushProbeUMStatusRequestVM;
import com.torrotro.impact.api.ReportCrawlerLogMessageRequestVM;
import com.torrotro.impact.api.SetContextKeyRequest;

import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST client for the ingestion service. Every call POSTs a JSON body and returns a stage. A
 * request object that cannot be serialized throws IllegalStateException at call time, before
 * anything is sent. A response that cannot be parsed fails the returned stage instead.
 */
public class IngestionApiRestImpl implements IngestionApiAsync {

    private final static Logger logger = LoggerFactory.getLogger(IngestionApiRestImpl.class);

    private final ObjectMapper mapper;

    private final IngestionHttpClient httpClient;

    /**
     * Each instance gets its own IngestionHttpClient, but that client's actor system, pool
     * settings and credentials are static and shared by all instances.
     */
    public IngestionApiRestImpl(final ObjectMapper mapper) {
        this.mapper = mapper;
        this.httpClient = new IngestionHttpClient();
    }

    @Override
    public CompletionStage<PullMessagesWithStreamingResponseVM> pullUMMessage(final String pluginId, final String networkId) {
        // The tenant comes from global configuration, not from the caller.
        PullMessagesWithStreamingRequestVM pullMessages = new PullMessagesWithStreamingRequestVM()
                .setN(1)
                .setPluginId(pluginId)
                .setTenantId(AgathaConfiguration.getTenantId())
                .setNetworkId(networkId);
        return httpClient.request(HttpRequest.POST(IngestionHttpClient.ingestionUrl("/api/crawler/pull-um-messages"))
                .withEntity(ContentTypes.APPLICATION_JSON, writeValueAsBytes(pullMessages)))
                .thenApply(reader(PullMessagesWithStreamingResponseVM.class));
    }

    /**
     * Checked Jackson errors are rethrown unchecked so this can run inside thenApply, where they
     * complete the stage exceptionally.
     */
    private <T> T readValue(final String content, final Class<T> valueType) {
        try {
            return mapper.readValue(content, valueType);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The body is decoded as UTF-8 before parsing. The HTTP status is not looked at, so an error
     * response body is handed to Jackson as well.
     */
    private <T> Function<ByteString, T> reader(final Class<T> valueType) {
        return (content) -> readValue(content.utf8String(), valueType);
    }

    private byte[] writeValueAsBytes(final Object vm) {
        try {
            return mapper.writeValueAsBytes(vm);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    private String writeValueAsString(final Map<String, Object> payload) {
        try {
            return mapper.writeValueAsString(payload);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public CompletionStage<PluginRuntimeConfig> pushCrawlerResourcesMetrics(final CrawlerResourcesMetrics metrics) {
        return httpClient.request(HttpRequest.POST(IngestionHttpClient.ingestionUrl("/api/crawler/resources/metrics"))
                .withEntity(ContentTypes.APPLICATION_JSON, writeValueAsBytes(metrics)))
                .thenApply(reader(PluginRuntimeConfig.class));
    }

    @Override
    public CompletionStage<Void> pushUMMessage(final PushCrawlerUMMessagesRequestVM messages) {
        // The client still reads the response body in full, then it is dropped; only completion
        // matters.
        return httpClient.request(HttpRequest.POST(IngestionHttpClient.ingestionUrl("/api/crawler/push-um-messages"))
                .withEntity(ContentTypes.APPLICATION_JSON, writeValueAsBytes(messages)))
                .thenApply(__ -> null);
    }

    @Override
    public CompletionStage<Void> ackUmMessages(final AckUmMessagesVM acks) {
        return httpClient.request(HttpRequest.POST(IngestionHttpClient.ingestionUrl("/api/crawler/ack-um-messages"))
                .withEntity(ContentTypes.APPLICATION_JSON, writeValueAsBytes(acks)))
                .thenApply(__ -> {
                    // Ids are logged only after the server has answered, whatever the status code
                    // was.
                    for (String messageId : acks.getMessageIds()) {
                        logger.info("Acked: [{}]", messageId);
                    }
                    return null;
                });

    }

    @Override
    public CompletionStage<PushCrawlerUMDataResponseVM> pushUMData(final Map<String, Object> umMessage) {
        return httpClient.request(HttpRequest.POST(IngestionHttpClient.ingestionUrl("/api/crawler/push-um-data-with-streaming"))
                .withEntity(ContentTypes.APPLICATION_JSON, writeValueAsBytes(umMessage)))
                .thenApply(reader(PushCrawlerUMDataResponseVM.class));
    }


    @Override
    public CompletionStage<PushCrawlerUMDataResponseVM> pushUMDataAsSource(final Map<String, Object> umMessage, final Reader source) {
        // Serialized eagerly, so a map that cannot be written fails here synchronously rather than
        // inside the stream.
        String content = writeValueAsString(umMessage);
        // The supplier runs when the entity is materialized, so the reader is consumed while the
        // request is being sent, not here. The body goes out chunked, with no length known up
        // front.
        HttpEntity.Chunked requestEntity = HttpEntities.create(ContentTypes.APPLICATION_JSON, StreamConverters.fromInputStream(() -> new CrawlerInputStream(content, source)));
        return httpClient.request(HttpRequest.POST(IngestionHttpClient.ingestionUrl("/api/crawler/push-um-data-with-streaming"))
                .withEntity(requestEntity))
                .thenApply(reader(PushCrawlerUMDataResponseVM.class));
    }


    @Override
    public CompletionStage<Void> pushProbeUmStatus(final PushProbeUMStatusRequestVM pushProbeUMStatusRequestVM) {
        return httpClient.request(HttpRequest.POST(IngestionHttpClient.ingestionUrl("/api/crawler/push-probe-um-status"))
                .withEntity(ContentTypes.APPLICATION_JSON, writeValueAsBytes(pushProbeUMStatusRequestVM)))
                .thenApply(__ -> null);
    }


    @Override
    public CompletionStage<CheckWhichUMArtefactsAreKnownResponseVM> checkWhichUMArtefactsAreKnown(final CheckWhichUMArtefactsAreKnownRequestVM request) {
        return httpClient.request(HttpRequest.POST(IngestionHttpClient.ingestionUrl("/api/crawler/check-which-um-artefacts-are-known"))
                .withEntity(ContentTypes.APPLICATION_JSON, writeValueAsBytes(request)))
                .thenApply(reader(CheckWhichUMArtefactsAreKnownResponseVM.class));

    }

    @Override
    public CompletionStage<Void> reportCrawlerLog(ReportCrawlerLogMessageRequestVM request) {
        return httpClient.request(HttpRequest.POST(IngestionHttpClient.ingestionUrl("/api/crawler/report-crawler-log"))
                .withEntity(ContentTypes.APPLICATION_JSON, writeValueAsBytes(request)))
                .thenApply(__ -> null);
    }

    @Override
    public CompletionStage<Void> sendContextKeyValues(SetContextKeyRequest request) {
        return httpClient.request(HttpRequest.POST(IngestionHttpClient.ingestionUrl("/api/crawler/set-context-key"))
                .withEntity(ContentTypes.APPLICATION_JSON, writeValueAsBytes(request)))
                .thenApply(__ -> null);
    }


    /**
     * Terminates the shared actor system, which stops requests for every instance, not only this
     * one.
     */
    @Override
    public void shutdown() {
        httpClient.shutdown();
    }

}
