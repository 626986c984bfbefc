/*
 * Binds a Jira issue from JSON and serves its field values from one lazily built map of
 * ValueHolders. Versioned representations are preferred over plain fields, each value is reduced
 * by clean to a string, a list of strings or null, and every typed getter reads that map. The map
 * is mutable and cached, so entries written into it, as the changelog replay does, are what later
 * reads return.
 */
package com.torrotro.agatha.crawlers.jira.models;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableMap;
import com.torrotro.agatha.crawlers.jira.extractor.ValueHolder;
import com.torrotro.agatha.crawlers.jira.utils.JiraUtils;
import com.torrotro.agatha.crawlers.shared.models.BaseEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

/**
 * A Jira issue as the search and the issue endpoints return it. Its field values are read
 * through a cleaned map: each field's first versioned representation (or its plain field value)
 * reduced to a string or a list of strings.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Issue extends BaseEntity {

    // The key naming a Jira object, by field; any other object is named by "value" or "name"
    private static final Map<String, String> OBJECT_NAME_KEYS =
            ImmutableMap.of("creator", "displayName", "reporter", "displayName", "project", "key", "votes", "votes");

    private String id;
    private String key;
    private String self;
    private Fields fields;
    private VersionedRepresentations versionedRepresentations;
    private JsonNode changelog;
    /**
     * Null until the first getCleanedVersionRepresentation call builds it; never rebuilt
     * afterwards.
     */
    private Map<String, ValueHolder> cleanedVersionRepresentation;

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getSelf() {
        return self;
    }

    public Fields getFields() {
        return fields;
    }

    public VersionedRepresentations getVersionedRepresentations() {
        return versionedRepresentations;
    }

    public JsonNode getChangelog() {
        return changelog;
    }

    public Map<String, ValueHolder> getCleanedVersionRepresentation() {
        if (cleanedVersionRepresentation == null) {
            cleanedVersionRepresentation = new HashMap<>();
            // Versioned representations win whenever the object is present, even if it is empty;
            // plain fields are used only without it, and with neither the map stays empty.
            Map<String, Object> source = versionedRepresentations != null ? versionedRepresentations.getProperties()
                    : fields != null ? fields.getFields() : new HashMap<>();
            // From a versioned field only version "1" is kept, e.g. {"status": {"1": {"name":
            // "Open"}}} cleans to "Open"; a non-map value is cleaned as it stands.
            source.forEach((name, value) -> cleanedVersionRepresentation.put(name, new ValueHolder(clean(name,
                    versionedRepresentations != null && value instanceof Map ? ((Map<?, ?>) value).get("1") : value))));
        }
        return cleanedVersionRepresentation;
    }

    public String getStringValue(String key) {
        ValueHolder holder = getCleanedVersionRepresentation().get(key);
        // A list value comes back in List.toString form, e.g. "[a, b]"; an absent key and a null
        // value both give null.
        return holder == null || holder.getValue() == null ? null : holder.getValue().toString();
    }

    public List<String> getListValue(String key) {
        ValueHolder holder = getCleanedVersionRepresentation().get(key);
        // Never null: a missing key gives a new empty list, and castToList also builds a fresh
        // list, so callers may change it.
        return holder == null ? new ArrayList<>() : holder.castToList();
    }

    public Long getLongDateValue(String key) {
        String value = getStringValue(key);
        return value == null ? null : JiraUtils.dateAsLong(value);
    }

    /**
     * The due date is a day ("yyyy-MM-dd"), taken at midnight UTC.
     */
    public Long getLongDueDateValue() {
        String value = getStringValue("duedate");
        // LocalDate.parse throws for text that is not a plain date.
        return value == null ? null : LocalDate.parse(value).toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis();
    }

    private static Object clean(String field, Object value) {
        // Lists are cleaned element by element; elements that clean to null are dropped and the
        // rest turned to strings.
        if (value instanceof List) {
            return ((List<?>) value).stream().map(v -> clean(field, v)).filter(Objects::nonNull)
                    .map(Object::toString).collect(Collectors.toList());
        } else if (value instanceof Map) {
            Map<?, ?> object = (Map<?, ?>) value;
            // A field listed in OBJECT_NAME_KEYS uses its fixed key; otherwise "value" wins over
            // "name", e.g. {"value": "High", "name": "P1"} gives "High", and a missing key gives
            // null.
            Object name = object.get(OBJECT_NAME_KEYS.getOrDefault(field, object.containsKey("value") ? "value" : "name"));
            return name == null ? null : name.toString();
        }
        // Numbers and booleans become text
        return value == null ? null : value.toString();
    }

    /**
     * Collects every key under "fields" through the any-setter and writes them back flat through
     * the any-getter, so serialization keeps the same shape.
     */
    public static class Fields {
        private final Map<String, Object> fields = new HashMap<>();

        @JsonAnyGetter
        public Map<String, Object> getFields() {
            return fields;
        }

        @JsonAnySetter
        public void setField(String name, Object value) {
            fields.put(name, value);
        }
    }

    /**
     * Each field's representations by version number, e.g. {"status": {"1": {"name": "Open"}}}.
     */
    public static class VersionedRepresentations {
        /**
         * Binds like Fields, keeping every key with its nested version map unchanged.
         */
        private final Map<String, Object> properties = new HashMap<>();

        @JsonAnyGetter
        public Map<String, Object> getProperties() {
            return properties;
        }

        @JsonAnySetter
        public void setProperty(String name, Object value) {
            properties.put(name, value);
        }
    }
}
