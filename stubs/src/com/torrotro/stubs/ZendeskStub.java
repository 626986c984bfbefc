package com.torrotro.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

/**
 * Stand-in for the Zendesk API v2 (not part of the product): the endpoints the Zendesk crawler
 * calls, served from a data file with "users" (email: password), "people" (user records),
 * "ticket_fields", "organizations", "groups" and "tickets". Basic auth is checked.
 */
public class ZendeskStub extends StubServer {

    public ZendeskStub(int port, Path dataFile) throws IOException {
        super(port, dataFile);
    }

    public static void main(String[] args) throws IOException {
        new ZendeskStub(Integer.parseInt(args[0]), Paths.get(args[1]));
    }

    @Override
    protected Object handle(String path, Map<String, String> query, String user, HttpExchange exchange) {
        if (path.equals("/api/v2/users/me.json")) {
            ObjectNode answer = MAPPER.createObjectNode();
            answer.set("user", find("people", "email", user));
            return answer;
        }
        if (path.equals("/api/v2/ticket_fields.json")) {
            return page(list(data.path("ticket_fields")), "ticket_fields", path, query, 1, Integer.MAX_VALUE);
        }
        if (path.equals("/api/v2/search.json")) {
            return search(path, query);
        }
        if (path.startsWith("/api/v2/tickets/") && path.endsWith(".json")) {
            return ticket(path.substring("/api/v2/tickets/".length(), path.length() - ".json".length()), query);
        }
        return null;
    }

    /**
     * Understands "type:ticket", "updated>X" and "updated<X" terms. Zendesk times all have the
     * form 2020-01-02T10:00:00Z, so comparing the text compares the times; a bare date counts as
     * the start of that day.
     */
    private Object search(String path, Map<String, String> query) {
        List<JsonNode> results = new ArrayList<>();
        String[] terms = query.getOrDefault("query", "").trim().split("\\s+");
        // Only tickets are ever found, and terms other than type:ticket and updated>/< are skipped
        // rather than applied, where Zendesk also searches users, organizations and other records
        // and honours the other terms.
        if (Arrays.asList(terms).contains("type:ticket")) {
            for (JsonNode ticket : data.path("tickets")) {
                String updated = ticket.path("updated_at").asText();
                boolean match = true;
                for (String term : terms) {
                    if (term.startsWith("updated>")) {
                        match &= updated.compareTo(term.substring(8)) > 0;
                    } else if (term.startsWith("updated<")) {
                        match &= updated.compareTo(term.substring(8)) < 0;
                    }
                }
                if (match) {
                    results.add(((ObjectNode) ticket.deepCopy()).put("result_type", "ticket"));
                }
            }
        }
        String sortBy = query.get("sort_by");
        if (sortBy != null) {
            Comparator<JsonNode> order = Comparator.comparing(t -> t.path(sortBy).asText());
            results.sort("desc".equals(query.get("sort_order")) ? order.reversed() : order);
        }
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        // Any per_page is served here, where Zendesk allows at most 100, and the result count has
        // no ceiling, where Zendesk search stops at 1000 results.
        int perPage = Integer.parseInt(query.getOrDefault("per_page", "100"));
        return page(results, "results", path, query, page, perPage);
    }

    private Object ticket(String id, Map<String, String> query) {
        JsonNode ticket = find("tickets", "id", id);
        if (ticket == null) {
            return null;
        }
        ObjectNode answer = MAPPER.createObjectNode();
        answer.set("ticket", ticket);
        // Side-loads: the records the ticket refers to, for each kind named in include=.
        List<String> include = Arrays.asList(query.getOrDefault("include", "").split(","));
        if (include.contains("users")) {
            answer.set("users", related("people", ticket, "requester_id", "submitter_id", "assignee_id"));
        }
        if (include.contains("organizations")) {
            answer.set("organizations", related("organizations", ticket, "organization_id"));
        }
        if (include.contains("groups")) {
            answer.set("groups", related("groups", ticket, "group_id"));
        }
        return answer;
    }

    private ArrayNode related(String collection, JsonNode ticket, String... idFields) {
        ArrayNode found = MAPPER.createArrayNode();
        Arrays.stream(idFields).map(f -> ticket.path(f).asText(null)).distinct()
                .map(id -> id == null ? null : find(collection, "id", id))
                .filter(r -> r != null).forEach(found::add);
        return found;
    }

    private JsonNode find(String collection, String field, String value) {
        for (JsonNode record : data.path(collection)) {
            if (record.path(field).asText().equalsIgnoreCase(value)) {
                return record;
            }
        }
        return null;
    }

    private static List<JsonNode> list(JsonNode array) {
        return StreamSupport.stream(array.spliterator(), false).collect(Collectors.toList());
    }

    /**
     * One page (1-based) of the records with count and the next and previous page links.
     */
    private ObjectNode page(List<JsonNode> records, String name, String path, Map<String, String> query, int page, int perPage) {
        int from = (int) Math.min((long) (page - 1) * perPage, records.size());
        int to = (int) Math.min((long) from + perPage, records.size());
        ObjectNode answer = MAPPER.createObjectNode();
        answer.putArray(name).addAll(records.subList(from, to));
        answer.put("count", records.size());
        answer.put("next_page", to < records.size() ? link(path, query, page + 1) : null);
        answer.put("previous_page", page > 1 ? link(path, query, page - 1) : null);
        return answer;
    }

    private String link(String path, Map<String, String> query, int page) {
        Map<String, String> params = new LinkedHashMap<>(query);
        params.put("page", Integer.toString(page));
        return baseUrl() + path + "?" + params.entrySet().stream()
                .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }
}
