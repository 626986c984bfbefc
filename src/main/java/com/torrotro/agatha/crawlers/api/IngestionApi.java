/*
 * Declares the blocking form of the crawler's calls to the ingestion service. Each method returns
 * its result directly, or returns once the call has finished, instead of handing back a stage.
 * IngestionApiImpl provides it by waiting on an IngestionApiAsync, so failures reach callers as
 * thrown exceptions.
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

public interface IngestionApi {

  /**
   * With the REST implementation underneath, each call asks for a single message for the tenant
   * set in configuration.
   */
  PullMessagesWithStreamingResponseVM pullUMMessage(String pluginId, String networkId);

  PluginRuntimeConfig pushCrawlerResourcesMetrics(CrawlerResourcesMetrics crawlerResourcesMetrics);

  void pushUMMessage(PushCrawlerUMMessagesRequestVM pushCrawlerUMMessagesRequestVM);

  void ackUmMessages(AckUmMessagesVM ackUmMessagesVM);

  PushCrawlerUMDataResponseVM pushUMData(final Map<String, Object> parameters);

  /**
   * The reader is not read here; below this interface it is consumed while the request body is
   * being sent.
   */
  PushCrawlerUMDataResponseVM pushUMDataAsSource(final Map<String, Object> valuesForStream, Reader streamReader);

  void pushProbeUmStatus(final PushProbeUMStatusRequestVM pushProbeUMStatusRequestVM);

  CheckWhichUMArtefactsAreKnownResponseVM checkWhichUMArtefactsAreKnown(
    final CheckWhichUMArtefactsAreKnownRequestVM checkWhichUMArtifactsAreKnownRequest
  );

  void reportCrawlerLog(final ReportCrawlerLogMessageRequestVM requestModel);

  /**
   * With the REST implementation underneath, this terminates the actor system shared by every
   * ingestion client, not just this one.
   */
  void shutdown();
}
