/*
 * Responses carry no "@representation" key, and include= and sort_by= are ignored, though Travis
 * v3 honours both.
 */
package com.torrotro.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Travis CI API v3 (not part of the product): serves the organizations,
 * repositories, builds, jobs and logs of stubs/data/travis.json. Requests need the
 * "Travis-API-Version: 3" header (else 404, as v3 paths are unknown to older versions) and
 * "Authorization: token <t>" with a token from "users" (else 401). Listings page by
 * limit/offset, capped at the data's "maxLimit", with "@pagination" links back to this server.
 */
public class TravisStub extends StubServer {
    private static final Pattern OWNER_REPOS = Pattern.compile("/owner/([^/]+)/repos");
    private static final Pattern REPO_BUILDS = Pattern.compile("/repo/(\\d+)/builds");
    private static final Pattern BUILD = Pattern.compile("/build/(\\d+)(/jobs)?");
    private static final Pattern JOB = Pattern.compile("/job/(\\d+)(/log)?");

    public TravisStub(int port, Path dataFile) throws IOException {
        super(port, dataFile);
    }

    public static void main(String[] args) throws IOException {
        new TravisStub(Integer.parseInt(args[0]), Paths.get(args[1]));
    }

    @Override
    protected String authenticate(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("token ")) {
            return null;
        }
        for (Iterator<Map.Entry<String, JsonNode>> it = data.path("users").fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> user = it.next();
            if (user.getValue().asText().equals(header.substring(6))) {
                return user.getKey();
            }
        }
        return null;
    }

    @Override
    protected Object handle(String path, Map<String, String> query, String user, HttpExchange exchange) {
        if (!"3".equals(exchange.getRequestHeaders().getFirst("Travis-API-Version"))) {
            return null;
        }
        Matcher m;
        if (path.equals("/orgs")) {
            // Every organization in the data is listed for any user, where Travis lists only those
            // the caller belongs to.
            return page("organizations", path, query, select("organizations", o -> true), this::organization);
        }
        if ((m = OWNER_REPOS.matcher(path)).matches()) {
            String owner = m.group(1);
            List<JsonNode> repos = select("repositories", r -> r.path("owner").asText().equals(owner));
            // An owner with no repositories gives 404 in this stub, where Travis answers an
            // existing owner with an empty list.
            return repos.isEmpty() ? null : page("repositories", path, query, repos, this::repository);
        }
        // Only a numeric repository id is taken, where Travis also accepts the URL-encoded slug.
        if ((m = REPO_BUILDS.matcher(path)).matches()) {
            int repoId = Integer.parseInt(m.group(1));
            if (find("repositories", repoId) == null) {
                return null;
            }
            List<JsonNode> builds = select("builds", b -> b.path("repository_id").asInt() == repoId);
            // newest first, as the service lists them
            builds.sort(Comparator.comparingInt((JsonNode b) -> b.path("id").asInt()).reversed());
            return page("builds", path, query, builds, this::build);
        }
        if ((m = BUILD.matcher(path)).matches()) {
            JsonNode build = find("builds", Integer.parseInt(m.group(1)));
            if (build == null) {
                return null;
            }
            if (m.group(2) == null) {
                return build(build);
            }
            ObjectNode answer = MAPPER.createObjectNode().put("@type", "jobs").put("@href", path);
            ArrayNode jobs = answer.putArray("jobs");
            jobsOf(build).forEach(j -> jobs.add(job(j)));
            return answer;
        }
        if ((m = JOB.matcher(path)).matches()) {
            JsonNode job = find("jobs", Integer.parseInt(m.group(1)));
            if (job == null) {
                return null;
            }
            if (m.group(2) == null) {
                return job(job);
            }
            // The log is always JSON with the whole text in "content", where Travis can also
            // answer with plain text when the Accept header asks for it.
            return MAPPER.createObjectNode().put("@type", "log").put("@href", path).put("id", job.path("id").asInt())
                    .put("content", data.path("logs").path(job.path("id").asText()).asText(null));
        }
        return null;
    }

    /**
     * One page of a listing: limit (default 25, at most maxLimit) and offset from the request,
     * links to the next, previous, first and last pages computed from the item count.
     */
    private ObjectNode page(String key, String path, Map<String, String> query, List<JsonNode> items,
                            Function<JsonNode, ObjectNode> render) {
        int limit = Math.min(Integer.parseInt(query.getOrDefault("limit", "25")), data.path("maxLimit").asInt(100));
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int count = items.size();
        int lastOffset = count == 0 ? 0 : (count - 1) / limit * limit;
        ObjectNode answer = MAPPER.createObjectNode().put("@type", key).put("@href", link(path, limit, offset).get("@href").asText());
        ObjectNode pagination = answer.putObject("@pagination").put("limit", limit).put("offset", offset).put("count", count)
                .put("is_first", offset == 0).put("is_last", offset + limit >= count);
        pagination.set("next", offset + limit < count ? link(path, limit, offset + limit) : null);
        pagination.set("prev", offset > 0 ? link(path, limit, Math.max(0, offset - limit)) : null);
        pagination.set("first", link(path, limit, 0));
        pagination.set("last", link(path, limit, lastOffset));
        ArrayNode list = answer.putArray(key);
        items.stream().skip(offset).limit(limit).forEach(i -> list.add(render.apply(i)));
        return answer;
    }

    private static ObjectNode link(String path, int limit, int offset) {
        return MAPPER.createObjectNode().put("@href", path + "?limit=" + limit + "&offset=" + offset)
                .put("offset", offset).put("limit", limit);
    }

    private ObjectNode organization(JsonNode org) {
        return ((ObjectNode) org.deepCopy()).put("@type", "organization").put("@href", "/org/" + org.path("id").asInt());
    }

    private ObjectNode owner(String login) {
        JsonNode org = select("organizations", o -> o.path("login").asText().equals(login)).stream().findFirst().orElse(null);
        return org == null ? MAPPER.createObjectNode().put("login", login).put("@type", "user")
                : MAPPER.createObjectNode().put("id", org.path("id").asInt()).put("login", login).put("@type", "organization")
                        .put("@href", "/org/" + org.path("id").asInt());
    }

    private ObjectNode repository(JsonNode repo) {
        ObjectNode answer = ((ObjectNode) repo.deepCopy()).put("@type", "repository").put("@href", "/repo/" + repo.path("id").asInt());
        answer.set("owner", owner(repo.path("owner").asText()));
        return answer;
    }

    /**
     * A build with its repository and a short form of its jobs.
     */
    private ObjectNode build(JsonNode build) {
        ObjectNode answer = ((ObjectNode) build.deepCopy()).put("@type", "build").put("@href", "/build/" + build.path("id").asInt());
        answer.remove("repository_id");
        answer.set("repository", repository(find("repositories", build.path("repository_id").asInt())));
        ArrayNode jobs = answer.putArray("jobs");
        jobsOf(build).forEach(j -> jobs.add(MAPPER.createObjectNode().put("@type", "job").put("@href", "/job/" + j.path("id").asInt())
                .put("id", j.path("id").asInt())));
        return answer;
    }

    /**
     * A job with its repository and a short form of its build.
     */
    private ObjectNode job(JsonNode job) {
        JsonNode build = find("builds", job.path("build_id").asInt());
        ObjectNode answer = ((ObjectNode) job.deepCopy()).put("@type", "job").put("@href", "/job/" + job.path("id").asInt());
        answer.remove("build_id");
        answer.putObject("build").put("@type", "build").put("@href", "/build/" + build.path("id").asInt())
                .put("id", build.path("id").asInt()).put("number", build.path("number").asText())
                .put("state", build.path("state").asText()).put("started_at", build.path("started_at").asText(null));
        answer.set("repository", repository(find("repositories", build.path("repository_id").asInt())));
        if (build.has("commit")) {
            answer.set("commit", build.get("commit"));
        }
        return answer;
    }

    private List<JsonNode> jobsOf(JsonNode build) {
        return select("jobs", j -> j.path("build_id").asInt() == build.path("id").asInt());
    }

    private List<JsonNode> select(String key, Predicate<JsonNode> filter) {
        List<JsonNode> found = new ArrayList<>();
        data.path(key).forEach(n -> {
            if (filter.test(n)) {
                found.add(n);
            }
        });
        return found;
    }

    private JsonNode find(String key, int id) {
        return select(key, n -> n.path("id").asInt() == id).stream().findFirst().orElse(null);
    }
}
