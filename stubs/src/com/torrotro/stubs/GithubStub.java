/*
 * Serves read-only GitHub REST endpoints from a JSON data tree. handle splits the request path,
 * finds the repository by owner and name, and builds response objects from its stored branches,
 * commits, tags and pulls. Commit listings walk parent links from the default branch's head. List
 * responses go through page, which cuts them into per_page slices and adds a Link header.
 */
package com.torrotro.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Stand-in for the GitHub REST v3 API (not part of the product): the account's repositories,
 * branches, commits, tag refs, annotated tags and pull requests of stubs/data/github.json, with
 * per_page/page paging (at most the data's "maxPerPage" items a page) and a Link rel="next" header,
 * Basic auth, and 403 for a rate-limited user.
 */
public class GithubStub extends StubServer {

    public GithubStub(int port, Path dataFile) throws IOException {
        super(port, dataFile);
    }

    public static void main(String[] args) throws IOException {
        new GithubStub(Integer.parseInt(args[0]), Paths.get(args[1]));
    }

    @Override
    protected int rateLimitStatus() {
        return 403;
    }

    @Override
    protected Object handle(String path, Map<String, String> query, String user, HttpExchange exchange) {
        String[] p = path.substring(1).split("/");
        if (path.equals("/user")) {
            return MAPPER.createObjectNode().put("login", user);
        }
        if (path.equals("/user/repos")) {
            List<JsonNode> repos = new ArrayList<>();
            data.path("repos").forEach(r -> repos.add(repo(r)));
            return page(repos, query, exchange);
        }
        JsonNode repo = p.length > 3 && p[0].equals("repos") ? findRepo(p[1], p[2]) : null;
        if (repo == null) {
            return null;
        }
        String rest = String.join("/", Arrays.copyOfRange(p, 3, p.length));
        if (rest.equals("branches")) {
            List<JsonNode> branches = new ArrayList<>();
            repo.path("branches").fields().forEachRemaining(b -> branches.add(MAPPER.createObjectNode().put("name", b.getKey())
                    .set("commit", MAPPER.createObjectNode().put("sha", b.getValue().asText()))));
            return page(branches, query, exchange);
        }
        // Only since is honoured here. GitHub's commit listing also takes sha, path, author and
        // until, which this stub ignores, so it always walks the default branch.
        if (rest.equals("commits")) {
            // the default branch's history, newest first, from "since" on
            Instant since = query.containsKey("since") ? Instant.parse(query.get("since")) : Instant.EPOCH;
            List<JsonNode> commits = history(repo, repo.path("branches").path(repo.path("defaultBranch").asText()).asText()).stream()
                    .filter(c -> !Instant.parse(c.path("date").asText()).isBefore(since))
                    .sorted((a, b) -> b.path("date").asText().compareTo(a.path("date").asText()))
                    .map(c -> commit(repo, c)).collect(Collectors.toList());
            return page(commits, query, exchange);
        }
        if (p.length == 5 && p[3].equals("commits")) {
            JsonNode c = findCommit(repo, p[4]);
            return c == null ? null : commit(repo, c);
        }
        if (rest.equals("git/refs/tags")) {
            ArrayNode refs = MAPPER.createArrayNode();
            repo.path("tags").forEach(t -> {
                JsonNode annotated = t.path("annotated");
                refs.addObject().put("ref", "refs/tags/" + t.path("name").asText())
                        .set("object", MAPPER.createObjectNode().put("type", annotated.isMissingNode() ? "commit" : "tag")
                                .put("sha", annotated.isMissingNode() ? t.path("commit").asText() : annotated.path("sha").asText()));
            });
            return refs;
        }
        if (p.length == 6 && rest.startsWith("git/tags/")) {
            for (JsonNode t : repo.path("tags")) {
                if (t.path("annotated").path("sha").asText().equals(p[5])) {
                    ObjectNode tag = MAPPER.createObjectNode().put("tag", t.path("name").asText()).put("sha", p[5])
                            .put("message", t.path("annotated").path("message").asText());
                    tag.set("tagger", t.path("annotated").path("tagger"));
                    tag.set("object", MAPPER.createObjectNode().put("type", "commit").put("sha", t.path("commit").asText()));
                    return tag;
                }
            }
            return null;
        }
        if (rest.equals("pulls")) {
            String state = query.getOrDefault("state", "open");
            List<JsonNode> pulls = new ArrayList<>();
            repo.path("pulls").forEach(pr -> {
                if (state.equals("all") || state.equals(pr.path("state").asText())) {
                    pulls.add(pull(pr));
                }
            });
            return page(pulls, query, exchange);
        }
        JsonNode pr = p.length > 4 && p[3].equals("pulls") ? findPull(repo, p[4]) : null;
        if (pr != null && p.length == 5) {
            return pull(pr);
        }
        if (pr != null && p.length == 6 && p[5].equals("commits")) {
            List<JsonNode> commits = new ArrayList<>();
            pr.path("commits").forEach(sha -> commits.add(commit(repo, findCommit(repo, sha.asText()))));
            return page(commits, query, exchange);
        }
        return null;
    }

    private JsonNode findRepo(String owner, String name) {
        for (JsonNode r : data.path("repos")) {
            if (r.path("owner").asText().equals(owner) && r.path("name").asText().equals(name)) {
                return r;
            }
        }
        return null;
    }

    private static JsonNode findCommit(JsonNode repo, String sha) {
        for (JsonNode c : repo.path("commits")) {
            if (c.path("sha").asText().equals(sha)) {
                return c;
            }
        }
        return null;
    }

    private static JsonNode findPull(JsonNode repo, String number) {
        for (JsonNode pr : repo.path("pulls")) {
            if (pr.path("number").asText().equals(number)) {
                return pr;
            }
        }
        return null;
    }

    // every commit reachable from head through its parents
    private static List<JsonNode> history(JsonNode repo, String head) {
        Set<String> seen = new LinkedHashSet<>();
        Deque<String> todo = new ArrayDeque<>();
        todo.add(head);
        List<JsonNode> commits = new ArrayList<>();
        while (!todo.isEmpty()) {
            JsonNode c = findCommit(repo, todo.poll());
            if (c != null && seen.add(c.path("sha").asText())) {
                commits.add(c);
                c.path("parents").forEach(parent -> todo.add(parent.asText()));
            }
        }
        return commits;
    }

    private static JsonNode repo(JsonNode r) {
        ObjectNode repo = MAPPER.createObjectNode().put("id", r.path("id").asInt()).put("name", r.path("name").asText())
                .put("full_name", r.path("owner").asText() + "/" + r.path("name").asText())
                .put("default_branch", r.path("defaultBranch").asText());
        repo.set("owner", MAPPER.createObjectNode().put("login", r.path("owner").asText()));
        return repo;
    }

    private static JsonNode commit(JsonNode repo, JsonNode c) {
        ObjectNode author = MAPPER.createObjectNode().put("name", c.path("author").asText())
                .put("email", c.path("author").asText() + "@example.com").put("date", c.path("date").asText());
        ObjectNode commit = MAPPER.createObjectNode().put("sha", c.path("sha").asText());
        commit.set("commit", MAPPER.createObjectNode().put("message", c.path("message").asText())
                .<ObjectNode>set("author", author).set("committer", author));
        ArrayNode parents = commit.putArray("parents");
        c.path("parents").forEach(parent -> parents.addObject().put("sha", parent.asText()));
        int additions = c.path("additions").asInt();
        int deletions = c.path("deletions").asInt();
        // Stats are set on every commit object, including those in list responses, whereas GitHub
        // gives stats only when a single commit is fetched.
        commit.set("stats", MAPPER.createObjectNode().put("total", additions + deletions).put("additions", additions).put("deletions", deletions));
        return commit;
    }

    private static JsonNode pull(JsonNode pr) {
        ObjectNode pull = pr.deepCopy();
        pull.remove("commits");
        pull.put("commits", pr.path("commits").size());
        pull.set("user", MAPPER.createObjectNode().put("login", pr.path("user").asText()));
        pull.set("head", MAPPER.createObjectNode().put("sha", pr.path("commits").path(pr.path("commits").size() - 1).asText()));
        return pull;
    }

    // one page of items; a Link header names the next page when there is one
    private Object page(List<JsonNode> items, Map<String, String> query, HttpExchange exchange) {
        int perPage = Math.min(Integer.parseInt(query.getOrDefault("per_page", "30")), data.path("maxPerPage").asInt(100));
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        int from = Math.min((page - 1) * perPage, items.size());
        int to = Math.min(from + perPage, items.size());
        if (to < items.size()) {
            String next = query.entrySet().stream().filter(e -> !e.getKey().equals("page"))
                    .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&", "?", "&page=" + (page + 1)));
            // Only a rel="next" link is sent, whereas GitHub also sends prev, first and last
            // links. The per_page cap is read from the data instead of GitHub's fixed 100.
            exchange.getResponseHeaders().set("Link", "<" + baseUrl() + exchange.getRequestURI().getPath() + next + ">; rel=\"next\"");
        }
        return items.subList(from, to);
    }
}
