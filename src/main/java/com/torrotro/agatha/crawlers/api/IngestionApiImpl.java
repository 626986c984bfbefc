/*
 * Adapts IngestionApiAsync to the blocking IngestionApi. Every call is forwarded unchanged to the
 * wrapped instance, and the calling thread waits on the returned stage. A failure in the stage,
 * such as an error status from the HTTP client, is rethrown as an IllegalStateException.
 * sendContextKeyValues is not exposed here, and shutdown is passed straight through without
 * waiting.
 */
package com.torrotro.agatha.crawlers.api;

import com.torrotro.impact.api.AckUmMessagesVM;
import com.torrotro.impact.api.CheckWhichUMArtefactsAreKnownRequestVM;
import com.torrotro.impact.api.CheckWhichUMArtefactsAreKnownResponseVM;
import com.torrotro.impact.api.CrawlerResourcesMetrics;
import com.torrotro.impact.api.PluginRuntimeConfig;
import com.torrotro.impact.api.PullMessagesWithStreamingResponseVM;
import com.torrotro.impact.api.PushCrawlerUMDataResponseVM;
import com.torrotro.impact.api.PushCrawlerUMMessagesRequestVM;
import com.torrotro.impact.api.PushProbeUMStatusRequestVM;
import com.torrotro.impact.api.ReportCrawlerLogMessageRequestVM;

import java.io.Reader;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;

public class IngestionApiImpl implements IngestionApi {

    /**
     * Supplied by the caller; this class keeps no other state, so all behaviour apart from
     * blocking comes from this instance.
     */
    private final IngestionApiAsync ingestionApiAsync;

    public IngestionApiImpl(final IngestionApiAsync ingestionApiAsync) {
        this.ingestionApiAsync = ingestionApiAsync;
    }

    /**
     * Waits without a timeout on the calling thread. On interrupt the flag is set again before
     * throwing, so code further up can still see it. An ExecutionException is wrapped as it
     * stands, so the original failure sits two causes deep: IllegalStateException, then
     * ExecutionException, then for example the client's "Error in ingestion call" exception.
     */
    private <T> T get(CompletionStage<T> completionStage) {
        try {
            return completionStage.toCompletableFuture().get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }
    @Override
    public PullMessagesWithStreamingResponseVM pullUMMessage(String pluginId, String networkId) {
        return get(ingestionApiAsync.pullUMMessage(pluginId, networkId));
    }

    @Override
    public PluginRuntimeConfig pushCrawlerResourcesMetrics(CrawlerResourcesMetrics crawlerResourcesMetrics) {
        return get(ingestionApiAsync.pushCrawlerResourcesMetrics(crawlerResourcesMetrics));
    }

    /**
     * The stage's value is null and discarded, but waiting is still needed so the call has
     * finished, and any failure is thrown, before this returns.
     */
    @Override
    public void pushUMMessage(PushCrawlerUMMessagesRequestVM pushCrawlerUMMessagesRequestVM) {
        get(ingestionApiAsync.pushUMMessage(pushCrawlerUMMessagesRequestVM));
    }

    @Override
    public void ackUmMessages(AckUmMessagesVM ackUmMessagesVM) {
        get(ingestionApiAsync.ackUmMessages(ackUmMessagesVM));
    }

    @Override
    public PushCrawlerUMDataResponseVM pushUMData(Map<String, Object> parameters) {
        return get(ingestionApiAsync.pushUMData(parameters));
    }

    @Override
    public PushCrawlerUMDataResponseVM pushUMDataAsSource(Map<String, Object> valuesForStream, Reader streamReader) {
        return get(ingestionApiAsync.pushUMDataAsSource(valuesForStream, streamReader));
    }

    @Override
    public void pushProbeUmStatus(PushProbeUMStatusRequestVM pushProbeUMStatusRequestVM) {
        get(ingestionApiAsync.pushProbeUmStatus(pushProbeUMStatusRequestVM));
    }

    @Override
    public CheckWhichUMArtefactsAreKnownResponseVM checkWhichUMArtefactsAreKnown(CheckWhichUMArtefactsAreKnownRequestVM checkWhichUMArtifactsAreKnownRequest) {
        return get(ingestionApiAsync.checkWhichUMArtefactsAreKnown(checkWhichUMArtifactsAreKnownRequest));
    }

    @Override
    public void reportCrawlerLog(ReportCrawlerLogMessageRequestVM requestModel) {
        get(ingestionApiAsync.reportCrawlerLog(requestModel));
    }

    @Override
    public void shutdown() {
        // Does not wait for the underlying shutdown to complete.
        ingestionApiAsync.shutdown();
    }

}
