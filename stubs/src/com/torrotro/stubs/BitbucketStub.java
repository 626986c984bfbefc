/*
 * Bitbucket Cloud stub: handle answers /2.0/teams for the calling user and a team's repository
 * listing. For each repository it also answers branches, tags, commit history, single commits,
 * pull requests and their commits. It turns data nodes into maps whose links point at baseUrl and
 * pages every listing through page.
 */
package com.torrotro.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Stand-in for the Bitbucket Cloud REST 2.0 API the Bitbucket Cloud crawler calls; not part of the
 * product. Serves teams, repositories, branches, commits, pull requests and tags from a data file
 * (see stubs/data/bitbucket.json): listings are paged with pagelen/page and a computed "next", every
 * link points back at this server, and a rate-limited user gets 429.
 */
public class BitbucketStub extends StubServer {
    private static final Pattern REPO = Pattern.compile("/2\\.0/repositories/([^/]+)/([^/]+)(/.*)?");
    private static final Pattern QUERY = Pattern.compile("(\\w+)\\s*([<>])\\s*\"?([^\"]*)\"?");

    public BitbucketStub(int port, Path dataFile) throws IOException {
        super(port, dataFile);
    }

    public static void main(String[] args) throws IOException {
        new BitbucketStub(Integer.parseInt(args[0]), Paths.get(args[1]));
    }

    @Override
    protected Object handle(String path, Map<String, String> query, String user, HttpExchange exchange) {
        if (path.equals("/2.0/teams")) {
            List<Object> teams = new ArrayList<>();
            for (JsonNode team : data.path("teams")) {
                if (contains(team.path("members"), user)) {
                    teams.add(team(team));
                }
            }
            return page(teams, path, query);
        }
        if (path.startsWith("/2.0/repositories/") && path.indexOf('/', 18) < 0) {
            JsonNode team = find(data.path("teams"), "username", path.substring(18));
            if (team == null) {
                return null;
            }
            List<Object> repos = new ArrayList<>();
            team.path("repositories").forEach(r -> repos.add(repository(team, r)));
            return page(repos, path, query);
        }
        Matcher m = REPO.matcher(path);
        if (!m.matches()) {
            return null;
        }
        JsonNode team = find(data.path("teams"), "username", m.group(1));
        JsonNode repo = team == null ? null : find(team.path("repositories"), "name", m.group(2));
        if (repo == null) {
            return null;
        }
        String base = baseUrl() + "/2.0/repositories/" + m.group(1) + "/" + m.group(2);
        String[] rest = m.group(3) == null ? new String[]{""} : m.group(3).substring(1).split("/", 2);
        String id = rest.length > 1 ? rest[1] : null;
        switch (rest[0]) {
            case "refs":
                if ("branches".equals(id)) {
                    List<Object> branches = new ArrayList<>();
                    repo.path("branches").fields().forEachRemaining(b -> branches.add(branch(base, repo, b.getKey(), b.getValue().asText())));
                    return page(branches, path, query);
                }
                if ("tags".equals(id)) {
                    List<Object> tags = new ArrayList<>();
                    repo.path("tags").forEach(t -> tags.add(tag(base, repo, t)));
                    return page(tags, path, query);
                }
                if (id != null && id.startsWith("tags/")) {
                    JsonNode tag = find(repo.path("tags"), "name", id.substring(5));
                    return tag == null ? null : tag(base, repo, tag);
                }
                return null;
            case "commits":
                List<Object> commits = history(repo, id).stream().map(c -> commit(base, c)).collect(Collectors.toList());
                return id != null && commits.isEmpty() ? null : page(commits, path, query);
            case "commit":
                JsonNode commit = id == null ? null : find(repo.path("commits"), "hash", id);
                return commit == null ? null : commit(base, commit);
            case "pullrequests":
                if (id == null) {
                    List<Object> prs = new ArrayList<>();
                    for (JsonNode pr : repo.path("pullrequests")) {
                        // With no state parameter every pull request is listed here, whereas the
                        // real API returns only open ones by default.
                        if (matchesQuery(pr, query.get("q")) && matchesState(pr, query.get("state"))) {
                            prs.add(pullRequest(base, pr));
                        }
                    }
                    return page(prs, path, query);
                }
                String[] prPath = id.split("/");
                JsonNode pr = find(repo.path("pullrequests"), "id", prPath[0]);
                if (pr == null || prPath.length > 2 || prPath.length == 2 && !prPath[1].equals("commits")) {
                    return null;
                }
                if (prPath.length == 1) {
                    return pullRequest(base, pr);
                }
                List<Object> prCommits = new ArrayList<>();
                pr.path("commits").forEach(h -> prCommits.add(commit(base, find(repo.path("commits"), "hash", h.asText()))));
                return page(prCommits, path, query);
            default:
                return null;
        }
    }

    /**
     * One page of a listing: "page" (from 1) and "pagelen" (at most the data's maxPagelen) from the
     * query; "next" repeats the request's query with the following page.
     */
    private Map<String, Object> page(List<Object> values, String path, Map<String, String> query) {
        int max = data.path("maxPagelen").asInt(100);
        int pagelen = Math.min(Integer.parseInt(query.getOrDefault("pagelen", "10")), max);
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        int from = Math.min((page - 1) * pagelen, values.size());
        int to = Math.min(from + pagelen, values.size());
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("pagelen", pagelen);
        answer.put("size", values.size());
        answer.put("page", page);
        answer.put("values", values.subList(from, to));
        if (to < values.size()) {
            Map<String, String> next = new LinkedHashMap<>(query);
            next.put("page", Integer.toString(page + 1));
            // Only next is given; the real paged responses can also carry a previous link.
            answer.put("next", baseUrl() + path + "?" + next.entrySet().stream()
                    .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                    .collect(Collectors.joining("&")));
        }
        return answer;
    }

    private Map<String, Object> team(JsonNode team) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("type", "team");
        answer.put("username", team.path("username").asText());
        answer.put("display_name", team.path("display_name").asText());
        answer.put("uuid", team.path("uuid").asText());
        answer.put("links", links("repositories", baseUrl() + "/2.0/repositories/" + team.path("username").asText()));
        return answer;
    }

    private Map<String, Object> repository(JsonNode team, JsonNode repo) {
        String base = baseUrl() + "/2.0/repositories/" + team.path("username").asText() + "/" + repo.path("name").asText();
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("type", "repository");
        answer.put("name", repo.path("name").asText());
        answer.put("full_name", team.path("username").asText() + "/" + repo.path("name").asText());
        answer.put("uuid", repo.path("uuid").asText());
        answer.put("links", links("branches", base + "/refs/branches", "commits", base + "/commits",
                "pullrequests", base + "/pullrequests", "tags", base + "/refs/tags"));
        return answer;
    }

    private Map<String, Object> branch(String base, JsonNode repo, String name, String head) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("type", "branch");
        answer.put("name", name);
        answer.put("target", commit(base, find(repo.path("commits"), "hash", head)));
        answer.put("links", links("commits", base + "/commits/" + name));
        return answer;
    }

    private Map<String, Object> tag(String base, JsonNode repo, JsonNode tag) {
        String name = tag.path("name").asText();
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("type", "tag");
        answer.put("name", name);
        answer.put("date", tag.path("date").asText(null));
        answer.put("target", commit(base, find(repo.path("commits"), "hash", tag.path("target").asText())));
        answer.put("links", links("self", base + "/refs/tags/" + name, "commits", base + "/commits/" + name));
        return answer;
    }

    private Map<String, Object> commit(String base, JsonNode commit) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("type", "commit");
        answer.put("hash", commit.path("hash").asText());
        answer.put("date", commit.path("date").asText());
        answer.put("message", commit.path("message").asText());
        // The author is only its raw string; the real API can also give a linked user object.
        answer.put("author", map("raw", commit.path("author").asText()));
        List<Object> parents = new ArrayList<>();
        commit.path("parents").forEach(p -> parents.add(commitRef(base, p.asText())));
        answer.put("parents", parents);
        answer.put("links", links("self", base + "/commit/" + commit.path("hash").asText()));
        return answer;
    }

    private Map<String, Object> commitRef(String base, String hash) {
        Map<String, Object> answer = map("hash", hash);
        answer.put("links", links("self", base + "/commit/" + hash));
        return answer;
    }

    private Map<String, Object> pullRequest(String base, JsonNode pr) {
        String self = base + "/pullrequests/" + pr.path("id").asText();
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("type", "pullrequest");
        answer.put("id", pr.path("id").asInt());
        for (String field : new String[]{"title", "description", "state", "created_on", "updated_on"}) {
            answer.put(field, pr.path(field).asText());
        }
        answer.put("comment_count", pr.path("comment_count").asInt());
        answer.put("author", map("display_name", pr.path("author").asText()));
        answer.put("closed_by", pr.hasNonNull("closed_by") ? map("display_name", pr.path("closed_by").asText()) : null);
        answer.put("destination", map("commit", commitRef(base, pr.path("destination").asText())));
        answer.put("merge_commit", pr.hasNonNull("merge_commit") ? commitRef(base, pr.path("merge_commit").asText()) : null);
        answer.put("links", links("self", self, "commits", self + "/commits"));
        return answer;
    }

    /**
     * The commits reachable from a branch, tag or commit (all the repository's without one),
     * newest first; empty for an unknown name.
     */
    private List<JsonNode> history(JsonNode repo, String revision) {
        List<JsonNode> commits = new ArrayList<>();
        if (revision == null) {
            repo.path("commits").forEach(commits::add);
        } else {
            JsonNode tag = find(repo.path("tags"), "name", revision);
            String head = repo.path("branches").path(revision).asText(tag != null ? tag.path("target").asText() : revision);
            Set<String> seen = new LinkedHashSet<>();
            Deque<String> todo = new ArrayDeque<>();
            todo.add(head);
            while (!todo.isEmpty()) {
                JsonNode commit = find(repo.path("commits"), "hash", todo.poll());
                if (commit != null && seen.add(commit.path("hash").asText())) {
                    commits.add(commit);
                    commit.path("parents").forEach(p -> todo.add(p.asText()));
                }
            }
        }
        commits.sort(Comparator.comparing((JsonNode c) -> c.path("date").asText()).reversed());
        return commits;
    }

    /**
     * The "q" filter in its comparison form, field &gt; value or field &lt; value, compared as text
     * (ISO dates sort as text).
     */
    private static boolean matchesQuery(JsonNode item, String q) {
        if (q == null) {
            return true;
        }
        Matcher m = QUERY.matcher(q.trim());
        // Only a single comparison, field > value or field < value, is understood. Anything else
        // in q, including the equality operator and and/or combinations the real query language
        // allows, throws here.
        if (!m.matches()) {
            throw new IllegalArgumentException("Unsupported query: " + q);
        }
        int order = item.path(m.group(1)).asText().compareTo(m.group(3));
        return m.group(2).equals(">") ? order > 0 : order < 0;
    }

    private static boolean matchesState(JsonNode pr, String state) {
        return state == null || state.equalsIgnoreCase("all") || state.equalsIgnoreCase(pr.path("state").asText());
    }

    private static JsonNode find(JsonNode items, String field, String value) {
        for (JsonNode item : items) {
            if (item.path(field).asText().equals(value)) {
                return item;
            }
        }
        return null;
    }

    private static boolean contains(JsonNode items, String value) {
        for (JsonNode item : items) {
            if (item.asText().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put(key, value);
        return answer;
    }

    private static Map<String, Object> links(String... namesAndHrefs) {
        Map<String, Object> links = new LinkedHashMap<>();
        for (int i = 0; i < namesAndHrefs.length; i += 2) {
            links.put(namesAndHrefs[i], map("href", namesAndHrefs[i + 1]));
        }
        return links;
    }
}
