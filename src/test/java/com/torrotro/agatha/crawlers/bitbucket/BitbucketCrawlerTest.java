/*
 * Runs the Bitbucket Cloud crawler end to end, against a Bitbucket stub loaded from a data file
 * and an ingestion stub seeded per test. Before each test, the static commit cache is cleared
 * through reflection. run() then seeds one data source and one job from the given credentials,
 * filters and known artefacts, clears the crawler's blocked credentials and runs until the
 * ingestion stub is idle. The tests then check the commits, pull requests and tag labels that were
 * recorded, the probe results, the effect of the filters, how a known commit cuts the parent walk
 * short, and how rate-limited credentials are blocked while the job is requeued.
 */
package com.torrotro.agatha.crawlers.bitbucket;

import com.google.common.cache.Cache;
import com.torrotro.agatha.AgathaConfiguration;
import com.jayway.jsonpath.JsonPath;
import com.torrotro.agatha.crawlers.CrawlerRun;
import com.torrotro.impact.api.CrawlerCredentialsDTO.CredentialsWrapper;
import com.torrotro.stubs.BitbucketStub;
import com.torrotro.stubs.IngestionStub;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class BitbucketCrawlerTest {
    /**
     * The shared start of every job message, left open after metadata so each test can append
     * launch or probe fields and close the object.
     */
    private static final String MESSAGE = "{\"tenantId\":\"default\",\"pluginId\":\"BitbucketCloudPlugin\","
            + "\"dataSourceDetails\":{\"dataSourceId\":\"ds1\",\"networkId\":\"default\"},\"metadata\":{\"incremental\":false,\"runTimestamp\":1,\"failures\":0},";
    private static final String LAUNCH = MESSAGE + "\"launch\":true}";
    private static final String ALICE = "{\"username\":\"alice\",\"password\":\"alice-pw\"}";
    private static final String BOB = "{\"username\":\"bob\",\"password\":\"bob-pw\"}";

    private BitbucketStub bitbucket;
    private IngestionStub ingestion;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the stub pick a free port, and the tests read it back through baseUrl().
        bitbucket = new BitbucketStub(0, Paths.get("stubs/data/bitbucket.json"));
        // the crawler process remembers the commits it has queued; each test stands for a new process
        Field requested = Class.forName("com.torrotro.agatha.crawlers.bitbucket.services.CommitsCache").getDeclaredField("requestedCommits");
        // get(null) reads a static field, and setAccessible lets reflection read it whatever its
        // access modifier is.
        requested.setAccessible(true);
        ((Cache<?, ?>) requested.get(null)).invalidateAll();
    }

    @After
    public void tearDown() {
        bitbucket.stop();
        if (ingestion != null) {
            ingestion.stop();
        }
    }

    @Test
    public void launchPushesCommitsPullRequestsAndTagLabels() throws Exception {
        // The first credential is the only one, no filters are set and nothing is known, so every
        // team and repository in the data file is crawled.
        run("[" + ALICE + "]", "{}", "[]", LAUNCH);

        Map<String, String> commits = versions("COMMIT");
        // Checking the record count alongside the key set catches duplicates that versions() would
        // otherwise reject with an exception.
        Assert.assertEquals(7, ingestion.records("COMMIT").size());
        Assert.assertEquals(Arrays.asList("acme/api/c1c1c1c1c1c1", "acme/api/c2c2c2c2c2c2", "acme/api/c3c3c3c3c3c3",
                "acme/web/w1w1w1w1w1w1", "acme/web/w2w2w2w2w2w2", "acme/web/w3w3w3w3w3w3", "labs/tools/d1d1d1d1d1d1"),
                commits.keySet().stream().sorted().collect(Collectors.toList()));
        // Each commit's version is its hash, which is the last segment of its team/repo/hash
        // artefact id.
        commits.forEach((id, version) -> Assert.assertTrue(id.endsWith("/" + version)));

        Map<String, Object> pr = ingestion.records("PULL_REQUEST").get(0);
        Assert.assertEquals(1, ingestion.records("PULL_REQUEST").size());
        Assert.assertEquals("acme/api/1", pr.get("artefactId"));
        Assert.assertEquals(String.valueOf(OffsetDateTime.parse("2026-09-04T12:00:00+00:00").toInstant().toEpochMilli()), pr.get("version"));
        // The deep scan with .. yields a list of matches, so the expected values come wrapped in
        // lists; commits.to is itself a list, hence the nested list.
        Assert.assertEquals(Arrays.asList("acme/api/c3c3c3c3c3c3"), JsonPath.read(pr, "$.data..relations.mergeCommitId"));
        Assert.assertEquals(Arrays.asList(Arrays.asList("acme/api/c2c2c2c2c2c2")), JsonPath.read(pr, "$.data..relations.commits.to"));

        Map<String, String> labels = new HashMap<>();
        // A tag label's artefact id and version are both the SHA-1 of "tag,commit hash", for
        // example "v1.0,c1c1c1c1c1c1".
        labels.put("acme/api/" + sha1("v1.0,c1c1c1c1c1c1"), sha1("v1.0,c1c1c1c1c1c1"));
        labels.put("acme/api/" + sha1("v1.1,c3c3c3c3c3c3"), sha1("v1.1,c3c3c3c3c3c3"));
        Assert.assertEquals(labels, versions("LABEL"));
        Assert.assertTrue(ingestion.deadLetters().isEmpty());
    }

    @Test
    public void probePassesForGoodCredentialsAndFailsForWrongPassword() throws Exception {
        // The second credential reuses the second user with the wrong password, so the probe
        // reports one success and one failure.
        run("[" + ALICE + ",{\"username\":\"bob\",\"password\":\"wrong\"}]", "{}", "[]", MESSAGE + "\"launch\":false,\"probeId\":\"probe1\"}");

        Map<Object, Object> results = ingestion.probeResults("probe1").stream().collect(Collectors.toMap(r -> r.get("username"), r -> r.get("success")));
        Assert.assertEquals(Map.of("alice", true, "bob", false), results);
    }

    @Test
    public void teamAndRepoFiltersLimitTheCrawl() throws Exception {
        // The team and repository filters leave only acme/web, which holds no pull requests or
        // tags in the data file.
        run("[" + ALICE + "]", "{\"BITBUCKET_TEAM\":[\"acme\"],\"BITBUCKET_REPOS\":[\"web\"]}", "[]", LAUNCH);

        Assert.assertEquals(Arrays.asList("acme/web/w1w1w1w1w1w1", "acme/web/w2w2w2w2w2w2", "acme/web/w3w3w3w3w3w3"),
                versions("COMMIT").keySet().stream().sorted().collect(Collectors.toList()));
        Assert.assertTrue(ingestion.records("PULL_REQUEST").isEmpty());
        Assert.assertTrue(ingestion.records("LABEL").isEmpty());
    }

    @Test
    public void knownCommitStopsTheParentWalk() throws Exception {
        run("[" + ALICE + "]", "{\"BITBUCKET_REPOS\":[\"web\"]}",
                "[{\"dataSourceId\":\"ds1\",\"dataSourceType\":\"COMMIT\",\"artefactId\":\"acme/web/w2w2w2w2w2w2\",\"version\":\"w2w2w2w2w2w2\"}]", LAUNCH);

        // With w2 known, the walk records w3 and stops, so neither w2 nor w1 is pushed.
        Assert.assertEquals(Map.of("acme/web/w3w3w3w3w3w3", "w3w3w3w3w3w3"), versions("COMMIT"));
    }

    @Test
    public void rateLimitBlocksTheCredentialsAndRequeuesTheJob() throws Exception {
        // Rate-limiting the first user makes the launch job fail under the first credential.
        bitbucket.rateLimit("alice");
        BitbucketCrawler crawler = run("[" + ALICE + "," + BOB + "]", "{\"BITBUCKET_REPOS\":[\"web\"]}", "[]", LAUNCH);

        Map<String, Object> requeued = ingestion.pushedJobs().get(0);
        Assert.assertEquals(true, requeued.get("launch"));
        // The requeued launch job keeps a failures count of 0, so a rate limit does not count as a
        // failure.
        Assert.assertEquals(0, JsonPath.<Integer>read(requeued, "$.metadata.failures").intValue());
        Assert.assertEquals(Boolean.TRUE, crawler.getBlockedCredentials().getIfPresent(new CredentialsWrapper("alice", "alice-pw")));
        Assert.assertNull(crawler.getBlockedCredentials().getIfPresent(new CredentialsWrapper("bob", "bob-pw")));
        // The three web commits are still recorded, so the requeued job ran with the second
        // credential, which stays unblocked.
        Assert.assertEquals(3, ingestion.records("COMMIT").size());
        Assert.assertTrue(ingestion.deadLetters().isEmpty());
    }

    private BitbucketCrawler run(String credentials, String filters, String known, String message) {
        // The caller's credentials, filters, known list and message are inserted as raw JSON, so
        // each must be a valid fragment. The endpoint points the data source at the Bitbucket
        // stub.
        ingestion = IngestionStub.start(AgathaConfiguration.getIngestionRestPort(), "{\"dataSources\":[{\"id\":\"ds1\",\"pluginId\":\"BitbucketCloudPlugin\",\"networkId\":\"default\","
                + "\"endpoint\":\"" + bitbucket.baseUrl() + "\",\"credentials\":" + credentials + ",\"filters\":" + filters + ",\"crawlerConfig\":{}}],"
                + "\"jobs\":[{\"dataSourceId\":\"ds1\",\"message\":" + message + "}],\"known\":" + known + "}");
        BitbucketCrawler crawler = new BitbucketCrawler();
        // blocked credentials are kept for the process too
        crawler.getBlockedCredentials().invalidateAll();
        // Runs the crawler until the ingestion stub reports no more work; the tests inspect the
        // stub only after this returns.
        CrawlerRun.runUntilIdle(crawler, ingestion);
        return crawler;
    }

    private Map<String, String> versions(String type) {
        List<Map<String, Object>> records = ingestion.records(type);
        // Collectors.toMap throws on a duplicate artefact id, so a commit recorded twice fails the
        // test.
        return records.stream().collect(Collectors.toMap(r -> (String) r.get("artefactId"), r -> (String) r.get("version")));
    }

    private static String sha1(String text) throws Exception {
        // The signum 1 keeps the digest positive, and toString(16) gives lowercase hex with no
        // leading zeros.
        return new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))).toString(16);
    }
}
