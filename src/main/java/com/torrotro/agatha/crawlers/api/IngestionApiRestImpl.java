/*
 * Turns each IngestionApiAsync call into an HTTPS POST against a fixed ingestion path. It sends
 * through IngestionHttpClient and uses the injected ObjectMapper both to write request bodies and
 * to read response bodies. Most requests are serialized to bytes before sending, so a
 * serialization error throws to the caller at once instead of failing the stage.
 * pushUMDataAsSource instead streams a body built from JSON and a Reader. Shutdown reaches static
 * state, so it affects every instance.
 */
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
 * Posts JSON bodies to the ingestion REST endpoints. An error status fails the returned stage;
 * otherwise typed results are parsed from the body, and Void results complete once the body has
 * been read.
 */
@SuppressWarnings("Convert2MethodRef")
public class IngestionApiRestImpl implements IngestionApiAsync {

    private static final Logger logger = LoggerFactory.getLogger(IngestionApiRestImpl.class);
    /**
     * Its settings decide the JSON written for every request and how every typed response is
     * parsed.
     */
    private final ObjectMapper mapper;
    /**
     * Each instance creates its own client object, but the actor system, credentials and pool
     * settings behind it are static and shared.
     */
    private final IngestionHttpClient httpClient;

    public IngestionApiRestImpl(ObjectMapper mapper) {
        this.mapper = mapper;
        this.httpClient = new IngestionHttpClient();
    }

    @Override
    public CompletionStage<PullMessagesWithStreamingResponseVM> pullUMMessage(String pluginId, String networkId) {
        // Asks for one message per call; the tenant id is read from AgathaConfiguration on every
        // call rather than stored.
        PullMessagesWithStreamingRequestVM vm = new PullMessagesWithStreamingRequestVM()
                .setN(1)
                .setPluginId(pluginId)
                .setTenantId(AgathaConfiguration.getTenantId())
                .setNetworkId(networkId);
        return httpClient.request(HttpRequest
                .POST(IngestionHttpClient.ingestionUrl("/api/crawler/pull-um-messages"))
                .withEntity(ContentTypes.APPLICATION_JSON, writeValueAsBytes(vm))
        ).thenApply(reader(PullMessagesWithStreamingResponseVM.class));
    }

    /**
     * Called inside thenApply, so a parse error fails the returned stage instead of escaping to
     * the caller.
     */
    private <T> T readValue(String content, Class<T> valueType) {
        try {
            return mapper.readValue(content, valueType);
        } catch (IOException e) {
            throw new IllegalStateException(e);

        }
    }

    /**
     * Decodes the whole folded body as UTF-8 before parsing, so the response is held in memory
     * both as bytes and as a String.
     */
    private <T> Function<ByteString, T> reader(Class<T> valueType) {
        return content -> readValue(content.utf8String(), valueType);
    }

    /**
     * Runs on the calling thread while the request is being built, so a JsonProcessingException
     * surfaces as an IllegalStateException thrown by the public method, not as a failed stage.
     */
    private byte[] writeValueAsBytes(Object vm) {
        try {
            return mapper.writeValueAsBytes(vm);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only pushUMDataAsSource uses this, because CrawlerInputStream is given the JSON as a String.
     */
    private String writeValueAsString(Map<String, Object> parameters) {
        try {
            return mapper.writeValueAsString(parameters);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public CompletionStage<PluginRuntimeConfig> pushCrawlerResourcesMetrics(CrawlerResourcesMetrics crawlerResourcesMetrics) {
        return httpClient.request(HttpRequest
                .POST(IngestionHttpClient.ingestionUrl("/api/crawler/resources/metrics"))
                .withEntity(ContentTypes.APPLICATION_JSON, writeValueAsBytes(crawlerResourcesMetrics))
        ).thenApply(reader(PluginRuntimeConfig.class));
    }

    @Override
    public CompletionStage<Void> pushUMMessage(PushCrawlerUMMessagesRequestVM pushCrawlerUMMessagesRequestVM) {
        return httpClient.request(HttpRequest
                .POST(IngestionHttpClient.ingestionUrl("/api/crawler/push-um-messages"))
                .withEntity(ContentTypes.APPLICATION_JSON, writeValueAsBytes(pushCrawlerUMMessagesRequestVM))
        ).thenApply(r -> null);
    }

    @Override
    public CompletionStage<Void> ackUmMessages(AckUmMessagesVM ackUmMessagesVM) {
        return httpClient.request(HttpRequest
                .POST(IngestionHttpClient.ingestionUrl("/api/crawler/ack-um-messages"))
                .withEntity(ContentTypes.APPLICATION_JSON, writeValueAsBytes(ackUmMessagesVM))
        ).thenApply(r -> {
            // Logs only after the server has accepted the ack, with one line per acknowledged id.
            for (String messageId : ackUmMessagesVM.getMessageIds()) {
                logger.info("Acked: [{}]", messageId);
            }
            return null;
        });
    }

    @Override
    public CompletionStage<PushCrawlerUMDataResponseVM> pushUMData(Map<String, Object> parameters) {
        // Same endpoint as pushUMDataAsSource, but the whole parameter map is serialized into one
        // in-memory body.
        return httpClient.request(HttpRequest
                .POST(IngestionHttpClient.ingestionUrl("/api/crawler/push-um-data-with-streaming"))
                .withEntity(ContentTypes.APPLICATION_JSON, writeValueAsBytes(parameters))
        ).thenApply(reader(PushCrawlerUMDataResponseVM.class));
    }

    @Override
    public CompletionStage<PushCrawlerUMDataResponseVM> pushUMDataAsSource(Map<String, Object> valuesForStream, Reader streamReader) {
        // Serialized up front so a map that cannot be written throws here, before any request or
        // stream exists.
        String json = writeValueAsString(valuesForStream);
        // The supplier runs only when Akka materializes the source while sending, so the
        // CrawlerInputStream, and the Reader behind it, is read then in chunks rather than
        // buffered here; the Reader has to stay open until that happens.
        HttpEntity.Chunked chunked = HttpEntities.create(
                ContentTypes.APPLICATION_JSON,
                StreamConverters.fromInputStream(() -> new CrawlerInputStream(json, streamReader))
        );
        // The chunked entity already carries application/json, so withEntity takes it without a
        // separate content type.
        return httpClient.request(HttpRequest
                .POST(IngestionHttpClient.ingestionUrl("/api/crawler/push-um-data-with-streaming"))
                .withEntity(chunked)
        ).thenApply(reader(PushCrawlerUMDataResponseVM.class));
    }

    @Override
    public CompletionStage<Void> pushProbeUmStatus(PushProbeUMStatusRequestVM pushProbeUMStatusRequestVM) {
        return httpClient.request(HttpRequest
                .POST(IngestionHttpClient.ingestionUrl("/api/crawler/push-probe-um-status"))
                .withEntity(ContentTypes.APPLICATION_JSON, writeValueAsBytes(pushProbeUMStatusRequestVM))
        ).thenApply(r -> null);
    }

    @Override
    public CompletionStage<CheckWhichUMArtefactsAreKnownResponseVM> checkWhichUMArtefactsAreKnown(CheckWhichUMArtefactsAreKnownRequestVM request) {
        return httpClient.request(HttpRequest
                .POST(IngestionHttpClient.ingestionUrl("/api/crawler/check-which-um-artefacts-are-known"))
                .withEntity(ContentTypes.APPLICATION_JSON, writeValueAsBytes(request))
        ).thenApply(reader(CheckWhichUMArtefactsAreKnownResponseVM.class));
    }

    @Override
    public CompletionStage<Void> reportCrawlerLog(ReportCrawlerLogMessageRequestVM request) {
        return httpClient.request(HttpRequest
                .POST(IngestionHttpClient.ingestionUrl("/api/crawler/report-crawler-log"))
                .withEntity(ContentTypes.APPLICATION_JSON, writeValueAsBytes(request))
        ).thenApply(r -> null);
    }

    @Override
    public CompletionStage<Void> sendContextKeyValues(SetContextKeyRequest setContextKeyRequest) {
      // Like the other Void calls, the response body is read and its status checked, then dropped.
      return httpClient.request(HttpRequest
        .POST(IngestionHttpClient.ingestionUrl("/api/crawler/set-context-key"))
        .withEntity(ContentTypes.APPLICATION_JSON, writeValueAsBytes(setContextKeyRequest))
      ).thenApply(r -> null);
    }

    @Override
    public void shutdown() {
        // Static call that terminates the actor system used by every IngestionHttpClient, so it
        // affects every instance of this class, not just this one.
        IngestionHttpClient.shutdown();
    }
}
