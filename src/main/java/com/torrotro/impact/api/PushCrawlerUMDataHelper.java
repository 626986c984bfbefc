/*
 * Flattens a job's coordinates and one record into an insertion-ordered map, which Jackson then
 * writes as the push body with keys in the order they are put.
 */
package com.torrotro.impact.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the body of push-um-data-with-streaming. A null data makes the push a question only:
 * "is this artefact already known with this version?".
 */
public final class PushCrawlerUMDataHelper {

    /**
     * Private constructor: the class only offers a static method.
     */
    private PushCrawlerUMDataHelper() {
    }

    public static <D> Map<String, Object> prepareCrawlerData(BaseCrawlerMessage message, D data, DataSourceTypeEnum type,
                                                             String artefactId, String version, String tenantId, String pluginId) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("tenantId", tenantId);
        payload.put("pluginId", pluginId);
        // Throws NullPointerException when the message has no data source details, and the
        // metadata reads below do the same when metadata is null.
        payload.put("dataSourceId", message.getDataSourceDetails().getDataSourceId());
        payload.put("networkId", message.getDataSourceDetails().getNetworkId());
        // name() gives the constant name, so COMMIT is sent as the string COMMIT; a null type
        // throws.
        payload.put("dataSourceType", type.name());
        payload.put("artefactId", artefactId);
        payload.put("version", version);
        payload.put("incremental", message.getMetadata().isIncremental());
        payload.put("runTimestamp", message.getMetadata().getRunTimestamp());
        // Set to OK for every payload built here.
        payload.put("crawlerStatus", "OK");
        // Put even when null, so the key goes out as a JSON null unless the mapper drops nulls;
        // the test sends a wrapped record and reads it back under data.
        payload.put("data", data);
        return payload;
    }
}
