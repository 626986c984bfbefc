/*
 * Holds a payload with its plugin and type identifiers and, on wrap, builds a nested map keyed
 * first by plugin and then by type. Identifiers and data are fixed at construction. id and version
 * are set later through chaining setters. wrappedData stays null until wrap is called, and each
 * later call rebuilds it from the same fields.
 */
package com.torrotro.agatha.crawlers.shared.transform;

import com.torrotro.impact.api.DataSourceTypeEnum;

import java.util.HashMap;
import java.util.List;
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
    private WrappedUM wrappedData;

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

    public UMWrappedEntity(String pluginId, String pluginVersion, String type, String typeVersion, T data, DataSourceTypeEnum dataSourceType) {
        this.pluginId = pluginId;
        this.pluginVersion = pluginVersion;
        this.type = type;
        this.typeVersion = typeVersion;
        this.data = data;
        this.dataSourceType = dataSourceType;
    }

    /**
     * Example: pluginId "p", pluginVersion "1", type "t", typeVersion "2" and data x give {"p.1":
     * {"t.2": [x]}}. A List payload is stored as it is rather than nested in another list.
     */
    public UMWrappedEntity<T> wrap() {
        Map<String, Object> dataMap = new HashMap<>();
        Map<String, Object> entityMap = new HashMap<>();
        if (data instanceof List) {
            entityMap.put(String.format("%s.%s", type, typeVersion), data);
        } else {
            // A single value, null included, becomes a one-element list, so the inner value is
            // always a list.
            entityMap.put(String.format("%s.%s", type, typeVersion), Stream.of(data).collect(Collectors.toList()));
        }
        dataMap.put(String.format("%s.%s", pluginId, pluginVersion), entityMap);
        wrappedData = new WrappedUM(dataMap);
        return this;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns this so that id and version can be chained after construction or after wrap.
     */
    public UMWrappedEntity<T> setId(String id) {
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

    public WrappedUM getWrappedData() {
        return wrappedData;
    }

    public DataSourceTypeEnum getDataSourceType() {
        return dataSourceType;
    }
}
