/*
 * Holds the fields every crawl or probe job shares and keeps any JSON property it has no field for
 * in a map, so plugin fields survive a round trip. The self type T lets each setter return the
 * subclass type, so a chain such as new PluginMessage().setBaseUrl(..).setDataKey(..) keeps its
 * type. Jackson fills the known fields and sends every other property through setOtherProperty.
 * Writing it out, getOtherProperties puts those entries back as top-level properties.
 */
package com.torrotro.impact.api;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A crawl or probe job as the ingestion API queues it. Pulled jobs arrive as this class and are
 * re-typed by the plugins with mapper.convertValue, so JSON properties this class does not know
 * (the plugin fields) are kept and written out again.
 */
@SuppressWarnings("unchecked")
public class BaseCrawlerMessage<T extends BaseCrawlerMessage<T>> {
    private String tenantId;
    private String pluginId;
    private CrawlerJobMetadata metadata;
    private CrawlerDataSourceDetails dataSourceDetails;
    private String probeId;
    private String dataKey;
    private String messageKey;
    private boolean launch;
    /**
     * Insertion-ordered, so unknown properties are written back in the order they were read;
     * final, so the map is filled in place and never replaced.
     */
    private final Map<String, Object> otherProperties = new LinkedHashMap<>();

    public String getTenantId() {
        return tenantId;
    }

    public T setTenantId(String tenantId) {
        this.tenantId = tenantId;
        // The cast is unchecked and matches the runtime type only when T is the class itself, as
        // with PluginMessage extends BaseCrawlerMessage<PluginMessage>; used raw, it returns a
        // plain BaseCrawlerMessage.
        return (T) this;
    }

    public String getPluginId() {
        return pluginId;
    }

    public T setPluginId(String pluginId) {
        this.pluginId = pluginId;
        return (T) this;
    }

    public CrawlerJobMetadata getMetadata() {
        return metadata;
    }

    public T setMetadata(CrawlerJobMetadata metadata) {
        this.metadata = metadata;
        return (T) this;
    }

    public CrawlerDataSourceDetails getDataSourceDetails() {
        return dataSourceDetails;
    }

    public T setDataSourceDetails(CrawlerDataSourceDetails dataSourceDetails) {
        this.dataSourceDetails = dataSourceDetails;
        return (T) this;
    }

    public String getProbeId() {
        return probeId;
    }

    public T setProbeId(String probeId) {
        this.probeId = probeId;
        return (T) this;
    }

    public String getDataKey() {
        return dataKey;
    }

    public T setDataKey(String dataKey) {
        this.dataKey = dataKey;
        return (T) this;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public T setMessageKey(String messageKey) {
        this.messageKey = messageKey;
        return (T) this;
    }

    public boolean isLaunch() {
        return launch;
    }

    public T setLaunch(boolean launch) {
        this.launch = launch;
        return (T) this;
    }

    /**
     * Jackson writes each entry as a top-level property beside the known fields, not nested under
     * a key, which is what lets convertValue to a subclass bind fields such as baseUrl.
     */
    @JsonAnyGetter
    public Map<String, Object> getOtherProperties() {
        return otherProperties;
    }

    /**
     * Jackson calls this once for each property that matches no declared field; a repeated name
     * overwrites the earlier value.
     */
    @JsonAnySetter
    public void setOtherProperty(String name, Object value) {
        otherProperties.put(name, value);
    }

    @Override
    public String toString() {
        // Leaves out tenantId, pluginId, metadata and data source details; the extra properties
        // print through the map's own toString.
        return getClass().getSimpleName() + "{dataKey=" + dataKey + ", launch=" + launch + ", probeId=" + probeId
                + ", messageKey=" + messageKey + ", otherProperties=" + otherProperties + "}";
    }
}
