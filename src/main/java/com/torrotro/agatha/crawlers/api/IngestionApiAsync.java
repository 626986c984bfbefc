/*
 * Declares the non-blocking ingestion calls. Each method starts a request and returns a
 * CompletionStage that completes with the parsed result, or with null for Void, and fails when the
 * call fails. IngestionApiRestImpl implements it over HTTP. IngestionApiImpl turns it into the
 * blocking IngestionApi by waiting on each stage.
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
import com.torrotro.impact.api.SetContextKeyRequest;

import java.io.Reader;
import java.util.Map;
import java.util.concurrent.CompletionStage;

public interface IngestionApiAsync {

  /**
   * The stage fails on an error status as well as on transport or parse errors, so callers must
   * handle failure on the stage itself.
   */
  CompletionStage<PullMessagesWithStreamingResponseVM> pullUMMessage(String pluginId, String networkId);

  CompletionStage<PluginRuntimeConfig> pushCrawlerResourcesMetrics(CrawlerResourcesMetrics crawlerResourcesMetrics);

  CompletionStage<Void> pushUMMessage(PushCrawlerUMMessagesRequestVM pushCrawlerUMMessagesRequestVM);

  CompletionStage<Void> ackUmMessages(AckUmMessagesVM ackUmMessagesVM);

  CompletionStage<PushCrawlerUMDataResponseVM> pushUMData(final Map<String, Object> parameters);

  /**
   * In the REST implementation the reader is consumed lazily, together with the JSON of
   * valuesForStream, while the request body streams out.
   */
  CompletionStage<PushCrawlerUMDataResponseVM> pushUMDataAsSource(final Map<String, Object> valuesForStream, Reader streamReader);

  CompletionStage<Void> pushProbeUmStatus(final PushProbeUMStatusRequestVM pushProbeUMStatusRequestVM);

  CompletionStage<CheckWhichUMArtefactsAreKnownResponseVM> checkWhichUMArtefactsAreKnown(
    final CheckWhichUMArtefactsAreKnownRequestVM checkWhichUMArtifactsAreKnownRequest
  );

  CompletionStage<Void> reportCrawlerLog(final ReportCrawlerLogMessageRequestVM requestModel);

  /**
   * Has no counterpart in IngestionApi, so blocking callers cannot reach it through
   * IngestionApiImpl.
   */
  CompletionStage<Void> sendContextKeyValues(final SetContextKeyRequest setContextKeyRequest);

  /**
   * Unlike the other methods it returns void rather than a stage, so callers get no signal when
   * shutdown has finished.
   */
  void shutdown();
}
