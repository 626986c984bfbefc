/*
 * Expands one issue into a list of Ticket records, one per issue returned by ChangelogExtractor,
 * copying common attributes into Ticket fields, a fixed set of extra attributes into
 * additionalFields and the non-empty custom fields into customFields. The story-points field id is
 * supplied per mapper rather than fixed like the other field names read here.
 */
package com.torrotro.agatha.crawlers.jira.um.models;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.agatha.crawlers.jira.extractor.ChangelogExtractor;
import com.torrotro.agatha.crawlers.jira.extractor.ValueHolder;
import com.torrotro.agatha.crawlers.jira.models.Issue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class TicketMapper {

    // Keeps custom fields holding a non-empty string or a list
    private static final Predicate<Map.Entry<String, ValueHolder>> filterEmptyCustomFields = e -> {
        return e.getKey().startsWith("customfield_") && e.getValue() != null && e.getValue().getValue() != null
                && ((e.getValue().getValue() instanceof String && !e.getValue().getValue().equals(""))
                    || (e.getValue().getValue() instanceof List));
    };
    /**
     * Id of the issue field whose string value becomes each ticket's story points.
     */
    private final String storyPointsField;

    public TicketMapper(String storyPointsField) {
        this.storyPointsField = storyPointsField;
    }

    public List<Ticket> extractTickets(Issue issue, ObjectMapper mapper) throws IOException {
        // The IOException this method declares comes from this call; the mapper is only passed
        // through.
        List<Issue> issues = ChangelogExtractor.extractIssues(issue, mapper);

        List<Ticket> acc = new ArrayList<>();
        for (int i = 0; i < issues.size(); i++) {
            // the first extracted issue gets the highest version, the last one gets 0
            long version = issues.size() - i - 1;
            acc.add(map(issues.get(i), version));
        }

        return acc;
    }

    private Ticket map(Issue issue, long version) {
        Ticket ticket = new Ticket();

        ticket.setId(issue.getId());
        ticket.setVersion(version);
        ticket.setStartMs(issue.getLongDateValue("created"));
        // A summary that is empty or only whitespace becomes Untitled; otherwise the untrimmed
        // summary is kept.
        ticket.setTitle(issue.getStringValue("summary").trim().isEmpty() ? "Untitled" : issue.getStringValue("summary"));

        ticket.setTicketType(issue.getStringValue("issuetype"));
        ticket.setStatus(issue.getStringValue("status"));
        ticket.setAssignee(issue.getStringValue("assignee"));
        ticket.setPriority(issue.getStringValue("priority"));
        ticket.setLabels(issue.getListValue("labels"));

        ticket.setVersionCreatedBy(issue.getStringValue("versionChangedBy"));
        ticket.setVersionCreatedByEmail(issue.getStringValue("versionChangedByEmail"));

        ticket.setComponents(issue.getListValue("components"));
        ticket.setAffectVersions(issue.getListValue("versions"));

        ticket.setStoryPoints(issue.getStringValue(storyPointsField));

        // Other is created only for a non-null, non-empty key, so keyless tickets leave it null.
        if (issue.getKey() != null && !issue.getKey().isEmpty()) {
            Map<String, String> relations = new HashMap<>();
            relations.put("issueKey", issue.getKey());

            ticket.setOther(new Ticket.Other(relations));
        }

        // The key is stored again in additionalFields, where it is put even when null, so
        // consumers see a fixed key set.
        ticket.setAdditionalFields(additionalFields(issue));
        ticket.setCustomFields(customFields(issue));

        return ticket;
    }

    private static Map<String, Object> additionalFields(Issue issue) {
        Map<String, Object> additionalFields = new HashMap<>();
        additionalFields.put("key", issue.getKey());

        additionalFields.put("creator_display_name", issue.getStringValue("creator"));
        additionalFields.put("reporter_display_name", issue.getStringValue("reporter"));

        additionalFields.put("fix_versions", issue.getListValue("fixVersions"));
        additionalFields.put("project_key", issue.getStringValue("project"));
        additionalFields.put("time_spent", issue.getStringValue("timespent"));
        additionalFields.put("resolution", issue.getStringValue("resolution"));
        additionalFields.put("work_ratio", issue.getStringValue("workratio"));

        additionalFields.put("time_estimate", issue.getStringValue("timeestimate"));
        additionalFields.put("aggregate_time_original_estimate", issue.getStringValue("aggregatetimeoriginalestimate"));
        additionalFields.put("time_original_estimate", issue.getStringValue("timeoriginalestimate"));

        additionalFields.put("description", issue.getStringValue("description"));

        additionalFields.put("security", issue.getStringValue("security"));

        additionalFields.put("aggregate_time_estimate", issue.getStringValue("aggregatetimeestimate"));

        additionalFields.put("environment", issue.getStringValue("environment"));
        // The due date comes from a dedicated getter rather than from getStringValue or
        // getLongDateValue.
        additionalFields.put("due_date", issue.getLongDueDateValue());
        additionalFields.put("votes", issue.getStringValue("votes"));
        return additionalFields;
    }

    /**
     * Reads the issue's cleaned version representation, keeps the entries that pass the filter and
     * unwraps each ValueHolder; keys of an entry set are unique, so toMap never meets a duplicate
     * key.
     */
    private static Map<String, Object> customFields(Issue issue) {
        return issue.
                getCleanedVersionRepresentation()
                .entrySet()
                .stream()
                .filter(filterEmptyCustomFields)
                .collect(Collectors.toMap(Map.Entry::getKey, v -> v.getValue().getValue()));
    }
}
