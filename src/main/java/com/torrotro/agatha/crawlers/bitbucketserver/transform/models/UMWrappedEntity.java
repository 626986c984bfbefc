/*
 * Pairs one data object with plugin and type coordinates and a data source type, then builds a
 * two-level nested map addressed by those coordinates. The constructor fixes everything except id,
 * version and the wrapped map. id and version are set afterwards through chained setters. wrap()
 * must run before getWrappedData returns anything but null.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.transform.models;

import com.torrotro.impact.api.DataSourceTypeEnum;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class UMWrappedEntity<T> {
    private final String pluginId;
    private final String pluginVersion;
    private final String type;
    private final String typeVersion;
    private String id;
    private String version;
    private final T data;
    private final DataSourceTypeEnum dataSourceType;

    /**
     * Stays null until wrap() is called, and each later wrap() call replaces it.
     */
    private Map<String, Object> wrappedData;

    public String getPluginId() {
        return pluginId;
    }

    public String getPluginVersion() {
        return pluginVersion;
    }

    public String getType() {
        return type;
    }

    public String getTypeVersion() {
        return typeVersion;
    }

    public T getData() {
        return data;
    }

    public UMWrappedEntity(final String pluginId, final String pluginVersion, final String type, final String typeVersion, final T data, final DataSourceTypeEnum dataSourceType) {
        this.pluginId = pluginId;
        this.pluginVersion = pluginVersion;
        this.type = type;
        this.typeVersion = typeVersion;
        this.data = data;
        this.dataSourceType = dataSourceType;
    }

    /**
     * Builds fresh maps on every call. For example, pluginId "p", pluginVersion "1", type "commit"
     * and typeVersion "2" give {"p.1": {"commit.2": [data]}}. It returns this so it can end a
     * construction chain.
     */
    public UMWrappedEntity<T> wrap() {
        Map<String, Object> dataMap = new HashMap<>();
        Map<String, Object> entityMap = new HashMap<>();
        // The data goes in as a one-element list under the type key. String.format writes a null
        // coordinate as the text "null" in the key.
        entityMap.put(String.format("%s.%s", type, typeVersion), Stream.of(data).collect(Collectors.toList()));
        dataMap.put(String.format("%s.%s", pluginId, pluginVersion), entityMap);
        this.wrappedData = dataMap;

        return this;
    }

    public String getId() {
        return id;
    }

    public UMWrappedEntity<T> setId(final String id) {
        this.id = id;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public UMWrappedEntity<T> setVersion(String version) {
        this.version = version;
        return this;
    }

    public Map<String, Object> getWrappedData() {
        return this.wrappedData;
    }

    public DataSourceTypeEnum getDataSourceType() {
        return dataSourceType;
    }
}
