/*
 * Reads Jira issue fields from nested property maps using an underscore-separated key path,
 * returning them as text or, for dates, as epoch milliseconds. Both value and valueAsLong start
 * valueForKey at depth 0, which then descends one map level per path segment.
 */
package com.torrotro.agatha.crawlers.jira.utils;

import com.torrotro.agatha.crawlers.jira.models.Issue;

import java.util.Map;

import org.joda.time.DateTime;

public class JiraUtils {

    public static Long dateAsLong(String date) {
        // Joda parses the string as ISO-8601 and throws on text it cannot parse.
        return new DateTime(date).toDate().getTime();
    }

    // Walks nested maps following the key path split by the delimiter
    public static Object valueForKey(Map<String, Object> fields, String key, int depth, String delimiter) {
        // The delimiter is used as a regex by split; for key "a_b", depth 0 looks up "a", and
        // depth 1 looks up "b" in the map stored under "a".
        if (fields == null || fields.isEmpty() || fields.get(key.split(delimiter)[depth]) == null) // Poor man's null test
            return null;

        if (isLastKeyInPath(key, depth, delimiter)) {
            return fields.getOrDefault(key.split(delimiter)[depth], null);
        } else if (fields.get(key.split(delimiter)[depth]) instanceof Map) {
            return valueForKey((Map<String, Object>) fields.get(key.split(delimiter)[depth]), key, depth + 1, delimiter);
        } else {
            // Reached when a segment remains but its value is not a map, so the path cannot
            // continue.
            return null;
        }
    }

    private static boolean isLastKeyInPath(String key, int depth, String delimiter) {
        return (key.split(delimiter).length - 1 == depth);
    }

    public static String value(Issue entity, String key) {
        if (entity.getVersionedRepresentations() == null
                || entity.getVersionedRepresentations().getProperties() == null) return null;

        Object propertyValue = JiraUtils.valueForKey(entity.getVersionedRepresentations().getProperties(), key, 0, "_");
        // Non-string leaf values, such as nested maps, come back as their toString text.
        return (propertyValue == null) ? null : propertyValue.toString();
    }

    public static Long valueAsLong(Issue.VersionedRepresentations versionedRepresentations, String key) {
        Object value = JiraUtils.valueForKey(versionedRepresentations.getProperties(), key, 0, "_");
        return (value != null) ? JiraUtils.dateAsLong(value.toString()) : null;
    }
}
