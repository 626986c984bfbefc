/*
 * Copies a fixed set of secondary Jira issue properties into a string-keyed map and stores it as
 * the ticket's additional fields. populate first uses the interface's shared emptiness check, then
 * builds the map from the issue's versioned representation properties. Each value is read with
 * JiraUtils.valueForKey at index 0. Date values are turned into Long with JiraUtils.dateAsLong,
 * and fix versions become a list of name strings.
 */
package com.torrotro.agatha.crawlers.jira.um.aggregators;

import com.torrotro.agatha.crawlers.jira.models.Issue;
import com.torrotro.agatha.crawlers.jira.um.models.Ticket;
import com.torrotro.agatha.crawlers.jira.utils.JiraUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class AdditionalFieldsAggregator implements Aggregator {

    @Override
    public void populate(final Ticket ticket, final Issue issue) {
        // An issue with no usable properties leaves the ticket's additional fields as they were
        // instead of clearing them.
        if (isEmpty(issue)) {
            return;
        }
        ticket.setAdditionalFields(additionalFields(issue));
    }

    /**
     * A new HashMap is built on each call, so the ticket never shares a map between issues. The
     * separator passed to each lookup matches the delimiter inside its key: "_" for the creator,
     * reporter and fixVersions keys, and "-" for the rest. HashMap accepts null values, so a key
     * is still added when its lookup yields null.
     */
    private Map<String, Object> additionalFields(final Issue issue) {
        final Map<String, Object> fields = issue.getVersionedRepresentations()
                .getProperties();
        final Map<String, Object> additionalFields = new HashMap<>();
        additionalFields.put("key", issue.getKey());
        additionalFields.put("creator_display_name", JiraUtils.valueForKey(fields, "creator_1_displayName",
                0, "_"));
        additionalFields.put("reporter_display_name", JiraUtils.valueForKey(fields, "reporter_1_displayName",
                0, "_"));
        additionalFields.put("fix_versions", fixVersions(fields));
        additionalFields.put("project_key", JiraUtils.valueForKey(fields, "project-1-key",
                0, "-"));
        additionalFields.put("time_spent", JiraUtils.valueForKey(fields, "timespent-1",
                0, "-"));
        additionalFields.put("resolution", JiraUtils.valueForKey(fields, "resolution-1-name",
                0, "-"));
        // The resolution date and the updated time go through date() and are stored as Long. The
        // other values are stored as returned by the lookup.
        additionalFields.put("resolution_date", date(fields, "resolutiondate-1"));
        additionalFields.put("work_ratio", JiraUtils.valueForKey(fields, "workratio-1",
                0, "-"));
        additionalFields.put("time_estimate", JiraUtils.valueForKey(fields, "timeestimate-1",
                0, "-"));
        additionalFields.put("aggregate_time_original_estimate",
                JiraUtils.valueForKey(fields, "aggregatetimeoriginalestimate-1", 0, "-"));
        additionalFields.put("updated", date(fields, "updated-1"));
        additionalFields.put("time_original_estimate",
                JiraUtils.valueForKey(fields, "timeoriginalestimate-1", 0, "-"));
        additionalFields.put("description", JiraUtils.valueForKey(fields, "description-1", 0, "-"));
        additionalFields.put("security", JiraUtils.valueForKey(fields, "security-1", 0, "-"));
        additionalFields.put("aggregate_time_estimate", JiraUtils.valueForKey(fields,
                "aggregatetimeestimate-1", 0, "-"));
        additionalFields.put("environment", JiraUtils.valueForKey(fields, "environment-1", 0, "-"));
        additionalFields.put("due_date", JiraUtils.valueForKey(fields, "duedate-1", 0, "-"));
        additionalFields.put("votes", JiraUtils.valueForKey(fields, "votes-1-votes", 0, "-"));
        return additionalFields;
    }

    /**
     * Returns null when the lookup yields null; otherwise passes the value's string form to
     * dateAsLong.
     */
    private Long date(final Map<String, Object> fields, final String key) {
        final Object value = JiraUtils.valueForKey(fields, key, 0, "-");
        return value != null ? JiraUtils.dateAsLong(value.toString()) : null;
    }

    /**
     * Expects a list of maps and keeps each entry's "name" as a string, dropping entries without
     * one. For example, [{name: "1.0"}, {id: "7"}] gives ["1.0"]. The method returns null when the
     * value is absent or is not a List.
     */
    private List<String> fixVersions(final Map<String, Object> fields) {
        Object value = JiraUtils.valueForKey(fields, "fixVersions_1", 0, "_");
        if (value != null && value instanceof List) {
            final List<Map<String, Object>> versions = (List) value;
            return versions.stream()
                    .map(stringObjectMap -> stringObjectMap.getOrDefault("name", null))
                    .filter(Objects::nonNull)
                    .map(Object::toString)
                    .collect(Collectors.toList());
        }
        return null;
    }
}
