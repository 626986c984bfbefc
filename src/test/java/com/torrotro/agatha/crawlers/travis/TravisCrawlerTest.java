/*
 * Drives the Travis crawler end to end against a Travis stub serving stubs/data/travis.json and an
 * ingestion stub that records what the crawler pushes. Each test calls crawl once: it seeds
 * ingestion with data source ds1, whose endpoint is the Travis stub, plus one job message, then
 * runs the crawler until ingestion is idle. The assertions then read the pushed BUILD records,
 * pushed jobs, dead letters or probe results from the ingestion stub. Each test gets a new Travis
 * stub, and teardown stops both stubs.
 */
package com.torrotro.agatha.crawlers.travis;

import com.jayway.jsonpath.JsonPath;
import com.torrotro.agatha.AgathaConfiguration;
import com.torrotro.agatha.crawlers.CrawlerRun;
import com.torrotro.stubs.IngestionStub;
import com.torrotro.stubs.TravisStub;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TravisCrawlerTest {
    /**
     * Three placeholders, filled in order: the launch flag, text spliced in before tenantId
     * (empty, or a probeId entry ending in a comma), and the incremental flag.
     */
    private static final String MESSAGE = "{\"launch\":%s,%s\"tenantId\":\"default\",\"pluginId\":\"TravisPlugin\","
            + "\"dataSourceDetails\":{\"dataSourceId\":\"ds1\",\"networkId\":\"default\"},"
            + "\"metadata\":{\"incremental\":%s,\"runTimestamp\":1,\"failures\":0}}";

    private TravisStub travis;
    private IngestionStub ingestion;

    @Before
    public void startTravis() throws Exception {
        travis = new TravisStub(0, Paths.get("stubs/data/travis.json"));
    }

    @After
    public void stop() {
        // ingestion is only set once crawl has run, so a test that fails before that point leaves
        // it null here.
        if (ingestion != null) {
            ingestion.stop();
        }
        travis.stop();
    }

    /**
     * Runs the crawler until ingestion, seeded with one data source and the given job, is idle.
     */
    private void crawl(String credentials, String message, String known) {
        ingestion = IngestionStub.start(AgathaConfiguration.getIngestionRestPort(), "{\"dataSources\":[{\"id\":\"ds1\",\"pluginId\":\"TravisPlugin\",\"networkId\":\"default\","
                + "\"endpoint\":\"" + travis.baseUrl() + "\",\"credentials\":[" + credentials + "],\"filters\":{},\"crawlerConfig\":{}}],"
                + "\"jobs\":[{\"dataSourceId\":\"ds1\",\"message\":" + message + "}],\"known\":[" + known + "]}");
        CrawlerRun.runUntilIdle(new TravisCrawler(), ingestion);
    }

    private static String launch(boolean incremental) {
        // For example, launch(true) fills MESSAGE with launch true, no probe id and incremental
        // true.
        return String.format(MESSAGE, true, "", incremental);
    }

    /**
     * Record per artefact id: its version and the first (only) BuildUM of the push.
     */
    private Map<String, Object[]> builds() {
        // A TreeMap keeps the artefact ids in string order; the ids here all have four digits, so
        // that matches numeric order and keeps the keySet text compared below deterministic.
        Map<String, Object[]> byId = new TreeMap<>();
        for (Map<String, Object> push : ingestion.records("BUILD")) {
            Map<String, Object> um = JsonPath.read(push, "$.data['TravisPlugin.v1']['BUILD.v1'][0]");
            // Keyed by artefactId, so a second push for the same id would replace the first rather
            // than appear as an extra entry.
            byId.put((String) push.get("artefactId"), new Object[]{push.get("version"), um});
        }
        return byId;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> um(Object[] record) {
        return (Map<String, Object>) record[1];
    }

    @Test
    public void launchPushesEachFinishedBuildAndItsJobsFromEveryPage() {
        crawl("{\"username\":\"acme\",\"password\":\"travis-token-1\"}", launch(false), "");

        Map<String, Object[]> builds = builds();
        // 5004 and its job 6005 are running; 5001 is on the second page of repo 101's builds
        assertEquals("[5001, 5002, 5003, 5101, 6001, 6002, 6003, 6004, 6101]", builds.keySet().toString());
        assertEquals("2019-05-02T10:01:31Z", builds.get("5002")[0]);
        assertEquals("2019-05-02T10:01:30Z", builds.get("6003")[0]);

        Map<String, Object> build = um(builds.get("5002"));
        assertEquals("FAILED", build.get("status"));
        assertEquals("acme/api", JsonPath.read(build, "$.urlParts.repository"));
        assertEquals("builds", JsonPath.read(build, "$.urlParts.type"));
        assertEquals("d4e5f6", JsonPath.read(build, "$.other.raw.buildData.commit.sha"));
        assertEquals("acme", JsonPath.read(build, "$.other.raw.buildData.created_by.login"));

        Map<String, Object> job = um(builds.get("6003"));
        assertEquals("jobs", JsonPath.read(job, "$.urlParts.type"));
        assertTrue(((String) JsonPath.read(job, "$.other.raw.consoleOutput")).contains("1 failing"));
        assertEquals("6003", JsonPath.read(job, "$.other.relations.jobId"));
        assertEquals("5002", JsonPath.read(job, "$.other.relations.buildId"));
        // a job that never started takes its build's start time
        assertEquals(1556877600000L, ((Number) JsonPath.read(um(builds.get("6004")), "$.startMs")).longValue());
        assertTrue(ingestion.deadLetters().isEmpty());

        // paging: the next link of repo 101's first builds page is followed, and no link past the last page
        List<Object> nextPages = ingestion.pushedJobs().stream()
                .filter(m -> "TravisBuildsMessage".equals(m.get("dataKey")) && m.get("url") != null)
                .map(m -> m.get("url")).collect(Collectors.toList());
        // Exactly one next link was pushed with a url, so repo 101's builds span two pages of at
        // most two builds each, and the second page, which holds 5001, led to no further link.
        assertEquals("[/repo/101/builds?limit=2&offset=2]", nextPages.toString());
    }

    @Test
    public void incrementalLaunchSkipsAKnownBuild() {
        // The known entry carries the version the full launch pushes for 5002; with incremental
        // set, that build and its job 6003 stay out while 5001 still arrives.
        crawl("{\"username\":\"acme\",\"password\":\"travis-token-1\"}", launch(true),
                "{\"dataSourceId\":\"ds1\",\"dataSourceType\":\"BUILD\",\"artefactId\":\"5002\",\"version\":\"2019-05-02T10:01:31Z\"}");

        Map<String, Object[]> builds = builds();
        assertFalse(builds.containsKey("5002"));
        assertFalse(builds.containsKey("6003"));
        assertTrue(builds.containsKey("5001"));
    }

    @Test
    public void probeSucceedsWithTheTokenAndFailsWithAWrongOne() {
        // Two credentials on one data source, and a non-launch message whose splice slot holds
        // probeId probe1.
        crawl("{\"username\":\"acme\",\"password\":\"travis-token-1\"},{\"username\":\"acme\",\"password\":\"wrong\"}",
                String.format(MESSAGE, false, "\"probeId\":\"probe1\",", false), "");

        // Sorting the "success: reason" strings puts false before true; a successful probe has no
        // reason, which string concatenation prints as null.
        List<Map<String, Object>> results = ingestion.probeResults("probe1");
        // one result per credential
        assertEquals("[false: Status: 401, true: null]", results.stream().map(r -> r.get("success") + ": " + r.get("reason"))
                .sorted().collect(Collectors.toList()).toString());
    }
}
