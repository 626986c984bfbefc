/*
 * Fills the core ticket fields from a Jira issue. These are the id, version, start time, title,
 * type, status, assignee, priority, labels, components, affected versions, story points and an
 * issue-key relation. Unlike AdditionalFieldsAggregator it never calls isEmpty, so it needs a
 * non-null issue with non-null versioned representations and properties. The story points field
 * name comes from the constructor and is the only configuration.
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

public class SystemFieldsAggregator implements Aggregator {

    /**
     * Name of the property that holds story points; null turns off the story points step.
     */
    private final String storyPointsField;

    public SystemFieldsAggregator(final String storyPointsField) {
        this.storyPointsField = storyPointsField;
    }

    @Override
    public void populate(final Ticket ticket, final Issue issue) {
        ticket.setId(issue.getId());
        // Version is read from the updated timestamp and the start time from the created
        // timestamp, both as longs.
        ticket.setVersion(JiraUtils.valueAsLong(issue.getVersionedRepresentations(), "updated_1"));
        ticket.setStartMs(JiraUtils.valueAsLong(issue.getVersionedRepresentations(), "created_1"));
        ticket.setTitle(JiraUtils.value(issue, "summary_1"));
        ticket.setTicketType(JiraUtils.value(issue, "issuetype_1_name"));
        ticket.setStatus(JiraUtils.value(issue, "status_1_name"));
        ticket.setAssignee(JiraUtils.value(issue, "assignee_1_name"));
        ticket.setPriority(JiraUtils.value(issue, "priority_1_name"));
        labels(issue, ticket);
        components(issue, ticket);
        affectVersions(issue, ticket);
        storyPoints(ticket, issue);
        parentRelations(issue, ticket);
    }

    private void storyPoints(final Ticket ticket, final Issue issue) {
        if (storyPointsField == null) {
            return;
        }
        // The lookup key is built from the configured name. For example, "customfield_10002"
        // becomes "customfield_10002-1-value", read with the "-" separator. The value is stored as
        // its string form, or as null when the lookup yields null.
        final Object storyPoints = JiraUtils.valueForKey(issue.getVersionedRepresentations().getProperties(), String.format("%s-1-value", storyPointsField), 0, "-");
        ticket.setStoryPoints(storyPoints == null ? null : storyPoints.toString());
    }

    /**
     * Puts the issue key under "issueKey" in a new relations map held by Ticket.Other. A null or
     * empty key leaves the ticket's Other unchanged.
     */
    private void parentRelations(final Issue entity, final Ticket ticket) {
        if (entity.getKey() == null || entity.getKey().isEmpty()) {
            return;
        }

        final Map<String, String> relations = new HashMap<>();
        relations.put("issueKey", entity.getKey());
        ticket.setOther(new Ticket.Other(relations));
    }

    /**
     * A list value is stored as is, without checking its element types. A missing or non-list
     * value leaves the labels unchanged.
     */
    private void labels(final Issue entity, final Ticket ticket) {
        final Object value = JiraUtils.valueForKey(
                entity.getVersionedRepresentations().getProperties(), "labels_1", 0, "_");
        if (value != null && value instanceof List) {
            List<String> labels = (List) value;
            ticket.setLabels(labels);
        }
    }

    /**
     * Reduces a list of component maps to their "name" values as strings and drops entries without
     * a name. A missing or non-list value leaves the components unchanged.
     */
    private void components(final Issue entity, final Ticket ticket) {
        final Object value = JiraUtils.valueForKey(
                entity.getVersionedRepresentations().getProperties(), "components_1", 0, "_");
        if (value != null && value instanceof List) {
            List<Map<String, Object>> components = (List) value;
            List<String> extractedComponentNames = components
                    .stream()
                    .map(map -> map.getOrDefault("name", null))
                    .filter(Objects::nonNull)
                    .map(Object::toString)
                    .collect(Collectors.toList());
            ticket.setComponents(extractedComponentNames);
        }
    }

    /**
     * Same name extraction as for components, applied to the affected versions list.
     */
    private void affectVersions(final Issue entity, final Ticket ticket) {
        final Object value = JiraUtils.valueForKey(
                entity.getVersionedRepresentations().getProperties(), "versions_1", 0, "_");
        if (value != null && value instanceof List) {
            List<Map<String, Object>> versions = (List) value;
            List<String> versionNames = versions
                    .stream()
                    .map(stringObjectMap -> stringObjectMap.getOrDefault("name", null))
                    .filter(Objects::nonNull)
                    .map(Object::toString)
                    .collect(Collectors.toList());
            ticket.setAffectVersions(versionNames);
        }

    }
}
