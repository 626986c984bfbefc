/*
 * Bitbucket Server stub: handle splits a path under /rest/api/1.0/ into segments, finds the
 * project's repository in the loaded data and dispatches on the resource name. It builds each
 * answer from the data with the helpers below and pages listings through page.
 */
package com.torrotro.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for a Bitbucket Server (REST API 1.0) used by the tests and stubs/run.sh; not part of
 * the product. Serves the projects of stubs/data/bitbucketserver.json: repositories, branches
 * (the first one is the default branch), commits with their diffs (computed from each commit's
 * "files": path -> [added, removed]), pull requests with their commits, activities (newest first)
 * and diff, and tags (newest first). Listings are paged by "start" and "limit".
 */
public class BitbucketServerStub extends StubServer {
    private static final String API = "/rest/api/1.0/";

    public BitbucketServerStub(int port, Path dataFile) throws IOException {
        super(port, dataFile);
    }

    public static void main(String[] args) throws IOException {
        new BitbucketServerStub(Integer.parseInt(args[0]), Paths.get(args[1]));
    }

    @Override
    protected Object handle(String path, Map<String, String> query, String user, HttpExchange exchange) {
        if (!path.startsWith(API)) {
            return null;
        }
        String[] p = path.substring(API.length()).split("/");
        if (p.length == 1 && p[0].equals("repos")) {
            List<JsonNode> repos = new ArrayList<>();
            data.path("projects").forEach(project -> project.path("repos").forEach(r -> repos.add(repo(project, r))));
            return page(repos, query);
        }
        JsonNode repo = p.length >= 5 && p[0].equals("projects") && p[2].equals("repos") ? findRepo(p[1], p[3]) : null;
        if (repo == null) {
            return null;
        }
        String what = p[4] + (p.length > 6 ? "/" + p[6] : "");
        String id = p.length > 5 ? p[5] : null;
        JsonNode pr = id != null && p[4].equals("pull-requests") ? find(repo.path("pullRequests"), id) : null;
        switch (p.length > 7 ? "" : what) {
            case "branches":
                return id == null ? page(refs(repo.path("branches"), "refs/heads/"), query) : null;
            case "tags":
                return id == null ? page(refs(repo.path("tags"), "refs/tags/"), query) : null;
            case "commits":
                if (id == null) {
                    return page(history(repo), query);
                }
                return find(repo.path("commits"), id) == null ? null : commit(find(repo.path("commits"), id));
            case "commits/diff":
                return find(repo.path("commits"), id) == null ? null : diff(repo, List.of(id));
            case "pull-requests":
                return id == null ? page(pullRequests(repo, query.getOrDefault("state", "OPEN")), query) : pr == null ? null : pullRequest(repo, pr);
            case "pull-requests/commits":
                return pr == null ? null : page(commits(repo, pr.path("commits")), query);
            case "pull-requests/activities":
                return pr == null ? null : page(activities(repo, pr), query);
            case "pull-requests/diff":
                return pr == null ? null : diff(repo, texts(pr.path("commits")));
            default:
                return null;
        }
    }

    /**
     * One page of a listing, as the server pages it: from "start", at most "limit" values.
     */
    private static Map<String, Object> page(List<JsonNode> all, Map<String, String> query) {
        int start = Integer.parseInt(query.getOrDefault("start", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", "25"));
        List<JsonNode> values = all.subList(Math.min(start, all.size()), Math.min(start + limit, all.size()));
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("size", values.size());
        page.put("limit", limit);
        page.put("isLastPage", start + values.size() >= all.size());
        page.put("start", start);
        if (start + values.size() < all.size()) {
            page.put("nextPageStart", start + values.size());
        }
        page.put("values", values);
        return page;
    }

    private JsonNode findRepo(String projectKey, String slug) {
        for (JsonNode project : data.path("projects")) {
            for (JsonNode repo : project.path("repos")) {
                if (project.path("key").asText().equals(projectKey) && repo.path("slug").asText().equals(slug)) {
                    return repo;
                }
            }
        }
        return null;
    }

    private static JsonNode find(JsonNode list, String id) {
        for (JsonNode n : list) {
            if (id.equals(n.path("id").asText())) {
                return n;
            }
        }
        return null;
    }

    private static List<String> texts(JsonNode list) {
        List<String> texts = new ArrayList<>();
        list.forEach(n -> texts.add(n.asText()));
        return texts;
    }

    private static ObjectNode repo(JsonNode project, JsonNode r) {
        ObjectNode repo = MAPPER.createObjectNode().put("id", r.path("id").asInt()).put("slug", r.path("slug").asText())
                .put("name", r.path("name").asText()).put("scmId", "git").put("state", "AVAILABLE");
        repo.putObject("project").put("id", project.path("id").asInt()).put("key", project.path("key").asText())
                .put("name", project.path("name").asText());
        return repo;
    }

    private static List<JsonNode> refs(JsonNode heads, String prefix) {
        List<JsonNode> refs = new ArrayList<>();
        heads.fields().forEachRemaining(e -> refs.add(ref(prefix, e.getKey(), e.getValue().asText())));
        return refs;
    }

    private static ObjectNode ref(String prefix, String name, String latestCommit) {
        return MAPPER.createObjectNode().put("id", prefix + name).put("displayId", name).put("latestCommit", latestCommit);
    }

    private ObjectNode user(String name) {
        JsonNode person = data.path("people").path(name);
        return MAPPER.createObjectNode().put("name", name).put("slug", name)
                .put("displayName", person.path("displayName").asText(name))
                .put("emailAddress", person.path("emailAddress").asText(null));
    }

    private ObjectNode commit(JsonNode c) {
        ObjectNode author = user(c.path("author").asText());
        ObjectNode commit = MAPPER.createObjectNode().put("id", c.path("id").asText()).put("displayId", c.path("id").asText());
        commit.putObject("author").put("name", author.path("name").asText()).put("emailAddress", author.path("emailAddress").asText());
        commit.put("authorTimestamp", c.path("authorTimestamp").asLong()).put("message", c.path("message").asText());
        ArrayNode parents = commit.putArray("parents");
        c.path("parents").forEach(parent -> parents.addObject().put("id", parent.asText()).put("displayId", parent.asText()));
        return commit;
    }

    private List<JsonNode> commits(JsonNode repo, JsonNode ids) {
        List<JsonNode> commits = new ArrayList<>();
        ids.forEach(id -> commits.add(commit(find(repo.path("commits"), id.asText()))));
        return commits;
    }

    /**
     * The commits reachable from the default branch's head, newest first.
     */
    private List<JsonNode> history(JsonNode repo) {
        Set<String> seen = new LinkedHashSet<>();
        Deque<String> todo = new ArrayDeque<>();
        Iterator<JsonNode> heads = repo.path("branches").elements();
        if (heads.hasNext()) {
            todo.add(heads.next().asText());
        }
        while (!todo.isEmpty()) {
            String id = todo.poll();
            JsonNode c = find(repo.path("commits"), id);
            if (c != null && seen.add(id)) {
                c.path("parents").forEach(parent -> todo.add(parent.asText()));
            }
        }
        List<JsonNode> history = new ArrayList<>();
        seen.forEach(id -> history.add(commit(find(repo.path("commits"), id))));
        history.sort(Comparator.comparingLong((JsonNode c) -> c.path("authorTimestamp").asLong()).reversed());
        return history;
    }

    /**
     * The diff of the given commits together: per file one hunk with a context line, then the
     * removed and the added lines.
     */
    private ObjectNode diff(JsonNode repo, List<String> commitIds) {
        Map<String, int[]> files = new LinkedHashMap<>();
        for (String id : commitIds) {
            find(repo.path("commits"), id).path("files").fields().forEachRemaining(f -> {
                int[] counts = files.computeIfAbsent(f.getKey(), k -> new int[2]);
                counts[0] += f.getValue().path(0).asInt();
                counts[1] += f.getValue().path(1).asInt();
            });
        }
        ObjectNode diff = MAPPER.createObjectNode();
        ArrayNode diffs = diff.putArray("diffs");
        files.forEach((file, counts) -> {
            ObjectNode d = diffs.addObject();
            d.putObject("destination").put("toString", file);
            ArrayNode segments = d.putArray("hunks").addObject().putArray("segments");
            // The lines are generated text with no source or destination line numbers, unlike the
            // real diff, which carries the file's content and line numbers on each line.
            segment(segments, "CONTEXT", file, 1);
            segment(segments, "REMOVED", file, counts[1]);
            segment(segments, "ADDED", file, counts[0]);
        });
        return diff;
    }

    private static void segment(ArrayNode segments, String type, String file, int lines) {
        if (lines > 0) {
            ArrayNode list = segments.addObject().put("type", type).putArray("lines");
            for (int i = 1; i <= lines; i++) {
                list.addObject().put("line", type.toLowerCase() + " line " + i + " of " + file);
            }
        }
    }

    private List<JsonNode> pullRequests(JsonNode repo, String state) {
        List<JsonNode> prs = new ArrayList<>();
        repo.path("pullRequests").forEach(pr -> {
            if (state.equals("ALL") || state.equals(pr.path("state").asText())) {
                prs.add(pullRequest(repo, pr));
            }
        });
        return prs;
    }

    private ObjectNode pullRequest(JsonNode repo, JsonNode pr) {
        // version is always 0 here, while the real server raises a pull request's version on each
        // update.
        ObjectNode out = MAPPER.createObjectNode().put("id", pr.path("id").asLong()).put("version", 0)
                .put("title", pr.path("title").asText()).put("description", pr.path("description").asText())
                .put("state", pr.path("state").asText()).put("open", pr.path("state").asText().equals("OPEN"))
                .put("createdDate", pr.path("createdDate").asLong()).put("updatedDate", pr.path("updatedDate").asLong());
        String from = pr.path("fromBranch").asText();
        String to = pr.path("toBranch").asText();
        out.set("fromRef", ref("refs/heads/", from, repo.path("branches").path(from).asText()));
        out.set("toRef", ref("refs/heads/", to, repo.path("branches").path(to).asText()));
        out.putObject("author").put("role", "AUTHOR").set("user", user(pr.path("author").asText()));
        return out;
    }

    private List<JsonNode> activities(JsonNode repo, JsonNode pr) {
        List<JsonNode> activities = new ArrayList<>();
        for (JsonNode a : pr.path("activities")) {
            // Activity ids are numbered from 1 within each pull request here, while the real
            // server's activity ids are unique across pull requests.
            ObjectNode activity = MAPPER.createObjectNode().put("id", activities.size() + 1).put("action", a.path("action").asText());
            activity.set("user", user(a.path("user").asText()));
            if (a.has("comment")) {
                activity.set("comment", comment(a.path("comment")));
            }
            if (a.has("commit")) {
                activity.set("commit", commit(find(repo.path("commits"), a.path("commit").asText())));
            }
            activities.add(activity);
        }
        return activities;
    }

    /**
     * A comment with its author and its replies ("comments"), at any depth.
     */
    private ObjectNode comment(JsonNode c) {
        ObjectNode comment = MAPPER.createObjectNode().put("text", c.path("text").asText());
        comment.set("author", user(c.path("author").asText()));
        ArrayNode replies = comment.putArray("comments");
        c.path("comments").forEach(reply -> replies.add(comment(reply)));
        return comment;
    }
}
