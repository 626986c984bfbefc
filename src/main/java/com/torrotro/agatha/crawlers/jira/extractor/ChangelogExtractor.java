package com.torrotro.agatha.crawlers.jira.extractor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.agatha.crawlers.jira.models.Issue;
import com.torrotro.agatha.crawlers.jira.utils.JiraUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Rebuilds the states an issue went through from its changelog: the current state first, then
 * the state before each change, newest first, so an issue with n changes gives n + 1 states.
 * Each state names who made it in "versionChangedBy" / "versionChangedByEmail"; the first state
 * was made by the issue's creator.
 */
public class ChangelogExtractor {

    // Fields whose older value is put back in its raw form ("from") rather than its shown text
    private static final Set<String> RAW_FIELDS = Set.of("assignee", "duedate");

    private ChangelogExtractor() {
    }

    public static List<Issue> extractIssues(Issue issue, ObjectMapper mapper) throws IOException {
        List<JsonNode> histories = new ArrayList<>();
        if (issue.getChangelog() != null) {
            issue.getChangelog().path("histories").forEach(histories::add);
        }
        histories.sort(Comparator.comparing((JsonNode h) -> JiraUtils.dateAsLong(h.path("created").asText())).reversed());

        List<Issue> issues = new ArrayList<>();
        Issue state = issue;
        for (JsonNode history : histories) {
            changedBy(state, history.path("author").path("displayName").asText(null),
                    history.path("author").path("emailAddress").asText(null));
            issues.add(state);
            // the state before this change: a copy with each changed field put back
            state = mapper.readValue(mapper.writeValueAsBytes(state), Issue.class);
            for (JsonNode item : history.path("items")) {
                undo(state.getCleanedVersionRepresentation(), item);
            }
        }
        changedBy(state, issue.getStringValue("creator"), JiraUtils.value(issue, "creator_1_emailAddress"));
        issues.add(state);
        return issues;
    }

    private static void changedBy(Issue state, String name, String email) {
        state.getCleanedVersionRepresentation().put("versionChangedBy", new ValueHolder(name));
        state.getCleanedVersionRepresentation().put("versionChangedByEmail", new ValueHolder(email));
    }

    private static void undo(Map<String, ValueHolder> state, JsonNode item) {
        String field = item.hasNonNull("fieldId") ? item.get("fieldId").asText() : item.path("field").asText();
        ValueHolder current = state.get(field);
        if (current != null && current.getValue() instanceof List) {
            // a list change names the values added and removed
            List<String> values = current.castToList();
            values.removeAll(values(field, item.path("toString")));
            values.addAll(values(field, item.path("fromString")));
            state.put(field, new ValueHolder(values));
        } else {
            // the assignee is kept by user name and the due date by its day ("yyyy-MM-dd"), other
            // fields by their shown text
            state.put(field, new ValueHolder(item.path(RAW_FIELDS.contains(field) ? "from" : "fromString").asText(null)));
        }
    }

    private static List<String> values(String field, JsonNode text) {
        if (text.isNull() || text.isMissingNode()) {
            return Collections.emptyList();
        }
        // labels are written as the whole set, separated by spaces
        return "labels".equals(field) ? Arrays.asList(text.asText().split(" ")) : Collections.singletonList(text.asText());
    }
}
