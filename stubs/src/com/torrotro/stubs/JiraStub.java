package com.torrotro.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Stand-in for a Jira server's REST API (not part of the product), serving the fields and issues
 * of a data file to the Jira crawler: the field list, the issue search (the JQL window on
 * "updated", startAt/maxResults paging, newest first) and each issue with its versioned
 * representations and changelog. The data's "now" is the stand-in's clock for the week window.
 */
public class JiraStub extends StubServer {
    private static final String API = "/rest/api/latest";
    private static final String ISSUE = "/rest/api/2/issue/";
    // The JQL the crawler sends: an optional "updated before" minute, then the window in weeks
    private static final Pattern JQL = Pattern.compile("(?:\\(updated < \"([^\"]+)\"\\) AND )?updatedDate >= -(\\d+)w ORDER BY updated");
    private static final DateTimeFormatter JQL_MINUTE = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm").withZoneUTC();
    private static final long WEEK_MS = 7L * 24 * 3600 * 1000;

    public JiraStub(int port, Path dataFile) throws IOException {
        super(port, dataFile);
    }

    public static void main(String[] args) throws IOException {
        new JiraStub(Integer.parseInt(args[0]), Paths.get(args[1]));
    }

    @Override
    protected Object handle(String path, Map<String, String> query, String user, HttpExchange exchange) {
        if (path.equals(API + "/field")) {
            return data.path("fields");
        } else if (path.equals(API + "/search")) {
            return search(query);
        } else if (path.startsWith(ISSUE)) {
            for (JsonNode issue : data.path("issues")) {
                // Only the numeric id is matched, though Jira also takes the issue key in this
                // path.
                if (issue.path("id").asText().equals(path.substring(ISSUE.length()))) {
                    return issue(issue, Arrays.asList(query.getOrDefault("expand", "").split(",")));
                }
            }
        }
        return null;
    }

    private ObjectNode search(Map<String, String> query) {
        long from = Long.MIN_VALUE;
        long before = Long.MAX_VALUE;
        if (query.containsKey("jql")) {
            Matcher jql = JQL.matcher(query.get("jql"));
            if (!jql.matches()) {
                // Any JQL but this one shape throws and so gives a 500 here, where Jira answers
                // invalid JQL with 400; the minute is read as UTC rather than in the user's time
                // zone, and the week window counts back from the data's "now" when present instead
                // of the server clock.
                throw new IllegalArgumentException("JQL not understood: " + query.get("jql"));
            }
            before = jql.group(1) == null ? before : JQL_MINUTE.parseMillis(jql.group(1));
            from = now() - Long.parseLong(jql.group(2)) * WEEK_MS;
        }
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode issue : data.path("issues")) {
            long updated = updated(issue);
            if (updated >= from && updated < before) {
                found.add(issue);
            }
        }
        // newest first, ties by id
        found.sort(Comparator.comparingLong(JiraStub::updated).thenComparing(i -> i.path("id").asText()).reversed());
        int startAt = Integer.parseInt(query.getOrDefault("startAt", "0"));
        int maxResults = Integer.parseInt(query.getOrDefault("maxResults", "50"));
        ObjectNode page = MAPPER.createObjectNode().put("startAt", startAt).put("maxResults", maxResults).put("total", found.size());
        ArrayNode issues = page.putArray("issues");
        for (JsonNode issue : found.subList(Math.min(startAt, found.size()), Math.min(startAt + maxResults, found.size()))) {
            ObjectNode summary = head(issue);
            if (query.containsKey("fields")) {
                ObjectNode fields = summary.putObject("fields");
                Arrays.stream(query.get("fields").split(",")).filter(issue.path("fields")::has)
                        .forEach(f -> fields.set(f, issue.path("fields").get(f)));
            } else {
                summary.set("fields", issue.path("fields"));
            }
            issues.add(summary);
        }
        return page;
    }

    private ObjectNode issue(JsonNode issue, List<String> expand) {
        ObjectNode body = head(issue);
        if (expand.contains("versionedRepresentations")) {
            ObjectNode versioned = body.putObject("versionedRepresentations");
            issue.path("fields").fields().forEachRemaining(f -> versioned.putObject(f.getKey()).set("1", f.getValue()));
        } else {
            body.set("fields", issue.path("fields"));
        }
        if (expand.contains("changelog")) {
            int total = issue.path("histories").size();
            // All histories are returned at once with maxResults equal to the total, where Jira
            // embeds at most 100 in the issue.
            body.putObject("changelog").put("startAt", 0).put("maxResults", total).put("total", total)
                    .set("histories", issue.path("histories"));
        }
        return body;
    }

    private ObjectNode head(JsonNode issue) {
        return MAPPER.createObjectNode().put("id", issue.path("id").asText()).put("key", issue.path("key").asText())
                .put("self", baseUrl() + ISSUE + issue.path("id").asText());
    }

    private long now() {
        return data.has("now") ? new DateTime(data.path("now").asText()).getMillis() : System.currentTimeMillis();
    }

    private static long updated(JsonNode issue) {
        return new DateTime(issue.path("fields").path("updated").asText()).getMillis();
    }
}
