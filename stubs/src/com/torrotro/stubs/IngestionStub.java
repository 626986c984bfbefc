/*
 * Runs an HTTPS server on localhost that takes JSON POST bodies under /api/crawler/ once the
 * Authorization header matches the Basic credentials built at construction. It keeps seeded and
 * pushed jobs in an insertion-ordered queue. pull-um-messages leases up to n jobs whose plugin and
 * network match and whose lease and delayUntil have passed, each for 30 seconds, and retries once
 * after a second when none match. Acks remove jobs, while data pushes store records and track
 * versions per dataSourceId|dataSourceType|artefactId key. All state access is synchronized, and
 * after each recognised endpoint call or non-empty pull the state is rewritten to the output
 * directory when one is set.
 */
package com.torrotro.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the ingestion REST service the crawlers pull jobs from and push data to (not part of
 * the product): an HTTPS server on localhost (certificate stubs/localhost.p12) with basic auth
 * (XLINSIGHT_API_USERNAME / XLINSIGHT_API_PASSWORD, both "admin" by default) serving the POST
 * endpoints under /api/crawler/. Data sources, first jobs and known artefacts come from a seed JSON;
 * what it receives is kept in memory and, when an output dir is given, written there as JSON.
 */
@SuppressWarnings("unchecked")
public class IngestionStub {
    private static final Logger logger = LoggerFactory.getLogger(IngestionStub.class);
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
    static final String KEYSTORE = "stubs/localhost.p12";
    static final String KEYSTORE_PASSWORD = "stubpass";
    private static final long LEASE_MS = 30_000;
    private static final long EMPTY_PULL_WAIT_MS = 1_000;

    private final String authorization;
    private final Path outDir;
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final AtomicLong ids = new AtomicLong();
    private final Map<String, Map<String, Object>> dataSources = new HashMap<>();
    private final Map<String, Job> queue = new LinkedHashMap<>();
    private final Map<String, String> versions = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> records = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> probes = new LinkedHashMap<>();
    private final List<Map<String, Object>> deadLetters = new ArrayList<>();
    private final List<Map<String, Object>> pushedJobs = new ArrayList<>();
    private final List<String> acked = new ArrayList<>();
    private final List<Map<String, Object>> logs = new ArrayList<>();

    private static class Job {
        String id;
        String dataSourceId;
        String pluginId;
        String networkId;
        Map<String, Object> message;
        long leasedUntil;
    }

    IngestionStub(int port, String seedJson, Path outDir) throws IOException, GeneralSecurityException {
        String user = System.getenv().getOrDefault("XLINSIGHT_API_USERNAME", "admin");
        String password = System.getenv().getOrDefault("XLINSIGHT_API_PASSWORD", "admin");
        authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.outDir = outDir;
        Map<String, Object> seed = MAPPER.readValue(seedJson, Map.class);
        for (Map<String, Object> ds : list(seed.get("dataSources"))) {
            dataSources.put((String) ds.get("id"), ds);
        }
        for (Map<String, Object> job : list(seed.get("jobs"))) {
            Map<String, Object> message = (Map<String, Object>) job.get("message");
            Map<String, Object> ds = dataSources.getOrDefault(job.get("dataSourceId"), Collections.emptyMap());
            Map<String, Object> details = (Map<String, Object>) message.getOrDefault("dataSourceDetails", Collections.emptyMap());
            enqueue((String) job.get("dataSourceId"), (String) message.getOrDefault("pluginId", ds.get("pluginId")),
                    (String) details.getOrDefault("networkId", ds.get("networkId")), message);
        }
        for (Map<String, Object> known : list(seed.get("known"))) {
            versions.put(key(known), (String) known.get("version"));
        }
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.setExecutor(executor);
        server.createContext("/api/crawler/", this::serve);
        server.start();
        write();
    }

    public static IngestionStub start(int port, String seedJson) {
        try {
            return new IngestionStub(port, seedJson, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Arguments: port, seed file, output dir (optional).
     */
    public static void main(String[] args) throws Exception {
        new IngestionStub(Integer.parseInt(args[0]), Files.readString(Paths.get(args[1])), args.length > 2 ? Paths.get(args[2]) : null);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized List<Map<String, Object>> records(String dataSourceType) {
        return new ArrayList<>(records.getOrDefault(dataSourceType, Collections.emptyList()));
    }

    public synchronized List<Map<String, Object>> probeResults(String probeId) {
        return new ArrayList<>(probes.getOrDefault(probeId, Collections.emptyList()));
    }

    public synchronized List<Map<String, Object>> deadLetters() {
        return new ArrayList<>(deadLetters);
    }

    public synchronized List<Map<String, Object>> pushedJobs() {
        return new ArrayList<>(pushedJobs);
    }

    public synchronized List<String> acked() {
        return new ArrayList<>(acked);
    }

    /**
     * No job waiting or leased.
     */
    public synchronized boolean isIdle() {
        return queue.isEmpty();
    }

    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(KEYSTORE))) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 401, Map.of("message", "Unauthorized"));
                return;
            }
            Map<String, Object> body = MAPPER.readValue(exchange.getRequestBody(), Map.class);
            String endpoint = exchange.getRequestURI().getPath().substring("/api/crawler/".length());
            Object answer = "pull-um-messages".equals(endpoint) ? pull(body) : handle(endpoint, body);
            reply(exchange, answer == null ? 404 : 200, answer == null ? Map.of("message", "Not Found") : answer);
        } catch (Exception e) {
            logger.error("Ingestion stand-in failed on {}", exchange.getRequestURI(), e);
            reply(exchange, 500, Map.of("message", String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private Object pull(Map<String, Object> body) throws InterruptedException, IOException {
        List<Map<String, Object>> messages = take(body);
        if (messages.isEmpty()) {
            Thread.sleep(EMPTY_PULL_WAIT_MS);
            messages = take(body);
        }
        return Map.of("messages", messages);
    }

    private synchronized List<Map<String, Object>> take(Map<String, Object> body) throws IOException {
        List<Map<String, Object>> taken = new ArrayList<>();
        long now = System.currentTimeMillis();
        int n = ((Number) body.getOrDefault("n", 1)).intValue();
        for (Iterator<Job> it = queue.values().iterator(); it.hasNext() && taken.size() < n; ) {
            Job job = it.next();
            Map<String, Object> metadata = (Map<String, Object>) job.message.get("metadata");
            Number delayUntil = metadata == null ? null : (Number) metadata.get("delayUntil");
            if (Objects.equals(job.pluginId, body.get("pluginId")) && Objects.equals(job.networkId, body.get("networkId"))
                    && job.leasedUntil <= now && (delayUntil == null || delayUntil.longValue() <= now)) {
                job.leasedUntil = now + LEASE_MS;
                Map<String, Object> ds = dataSources.get(job.dataSourceId);
                Map<String, Object> credentials = null;
                if (ds != null) {
                    credentials = new LinkedHashMap<>();
                    for (String field : List.of("endpoint", "credentials", "crawlerConfig", "filters")) {
                        credentials.put(field, ds.get(field));
                    }
                }
                Map<String, Object> withCredentials = new LinkedHashMap<>();
                withCredentials.put("messageId", job.id);
                withCredentials.put("tenantId", job.message.get("tenantId"));
                withCredentials.put("dataSourceId", job.dataSourceId);
                withCredentials.put("message", job.message);
                withCredentials.put("credentials", credentials);
                taken.add(withCredentials);
            }
        }
        if (!taken.isEmpty()) {
            write();
        }
        return taken;
    }

    private synchronized Object handle(String endpoint, Map<String, Object> body) throws IOException {
        Object answer = Collections.emptyMap();
        switch (endpoint) {
            case "push-um-messages":
                for (Map<String, Object> message : list(body.get("messages"))) {
                    if (Boolean.TRUE.equals(body.get("dlq"))) {
                        deadLetters.add(message);
                    } else {
                        pushedJobs.add(message);
                        enqueue((String) body.get("dataSourceId"), (String) body.get("pluginId"), (String) body.get("networkId"), message);
                    }
                }
                break;
            case "ack-um-messages":
                for (String id : (List<String>) body.get("messageIds")) {
                    queue.remove(id);
                    acked.add(id);
                }
                break;
            case "push-um-data-with-streaming":
                String key = key(body);
                boolean known = versions.containsKey(key) && Objects.equals(versions.get(key), body.get("version"));
                if (body.get("data") != null) {
                    records.computeIfAbsent((String) body.get("dataSourceType"), t -> new ArrayList<>()).add(body);
                    versions.put(key, (String) body.get("version"));
                }
                answer = Map.of("isKnown", known);
                break;
            case "check-which-um-artefacts-are-known":
                List<Map<String, Object>> artefacts = new ArrayList<>();
                for (Map<String, Object> artefact : list(body.get("artefacts"))) {
                    String artefactKey = body.get("dataSourceId") + "|" + body.get("dataSourceType") + "|" + artefact.get("artefactId");
                    artefacts.add(Map.of("artefactId", artefact.get("artefactId"),
                            "isKnown", versions.containsKey(artefactKey) && Objects.equals(versions.get(artefactKey), artefact.get("version"))));
                }
                answer = Map.of("artefacts", artefacts);
                break;
            case "push-probe-um-status":
                Map<String, Object> status = (Map<String, Object>) body.getOrDefault("probeStatus", Collections.emptyMap());
                probes.put((String) body.get("probeId"), list(status.get("results")));
                break;
            case "report-crawler-log":
            case "set-context-key":
                logs.add(body);
                break;
            case "resources/metrics":
                logger.info("Crawler resources metrics: {}", body);
                break;
            default:
                return null;
        }
        write();
        return answer;
    }

    private void enqueue(String dataSourceId, String pluginId, String networkId, Map<String, Object> message) {
        Job job = new Job();
        job.id = "m" + ids.incrementAndGet();
        job.dataSourceId = dataSourceId;
        job.pluginId = pluginId;
        job.networkId = networkId;
        job.message = message;
        queue.put(job.id, job);
    }

    private static String key(Map<String, Object> artefact) {
        return artefact.get("dataSourceId") + "|" + artefact.get("dataSourceType") + "|" + artefact.get("artefactId");
    }

    private static List<Map<String, Object>> list(Object value) {
        return value == null ? new ArrayList<>() : (List<Map<String, Object>>) value;
    }

    /**
     * Writes what was received, and summary.txt (first line "idle: true|false"), into the output dir.
     */
    private void write() throws IOException {
        if (outDir == null) {
            return;
        }
        Files.createDirectories(outDir);
        MAPPER.writeValue(outDir.resolve("records.json").toFile(), records);
        MAPPER.writeValue(outDir.resolve("probe-results.json").toFile(), probes);
        MAPPER.writeValue(outDir.resolve("dead-letters.json").toFile(), deadLetters);
        MAPPER.writeValue(outDir.resolve("logs.json").toFile(), logs);
        StringBuilder summary = new StringBuilder("idle: " + queue.isEmpty() + "\n");
        summary.append("jobs: ").append(pushedJobs.size()).append(" pushed, ").append(acked.size()).append(" acked, ")
                .append(queue.size()).append(" waiting or leased\n");
        records.forEach((type, list) -> summary.append("records ").append(type).append(": ").append(list.size()).append('\n'));
        for (Map.Entry<String, List<Map<String, Object>>> probe : probes.entrySet()) {
            summary.append("probe ").append(probe.getKey()).append(": ").append(MAPPER.writer().without(SerializationFeature.INDENT_OUTPUT)
                    .writeValueAsString(probe.getValue())).append('\n');
        }
        summary.append("dead letters: ").append(deadLetters.size()).append('\n');
        Path tmp = outDir.resolve("summary.tmp");
        Files.writeString(tmp, summary);
        Files.move(tmp, outDir.resolve("summary.txt"), StandardCopyOption.REPLACE_EXISTING);
    }

    private static void reply(HttpExchange exchange, int status, Object answer) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // no kept-alive connections: the client's shared pool would reuse them after a test stops the server
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
