/*
 * Runs the Bitbucket Server crawler end to end, against a Bitbucket Server stub loaded from a data
 * file and an ingestion stub seeded per test. setUp clears the static commit cache through
 * reflection, and crawl() seeds one data source and one job, then runs the crawler until the
 * ingestion stub is idle. The tests read back records by type and artefact id to check commits,
 * the pull request, paged tags, probe results per credential, the filters and the known-commit
 * cutoff. They also check retry counts and the dead letter left once a job keeps failing.
 */
package com.torrotro.agatha.crawlers.bitbucketserver;

import com.google.common.cache.Cache;
import com.jayway.jsonpath.JsonPath;
import com.torrotro.agatha.AgathaConfiguration;
import com.torrotro.agatha.crawlers.CrawlerRun;
import com.torrotro.stubs.BitbucketServerStub;
import com.torrotro.stubs.IngestionStub;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.contrib.java.lang.system.EnvironmentVariables;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BitbucketServerCrawlerTest {
    /**
     * Written with single quotes, which crawl() turns into double quotes along with the rest of
     * the seed.
     */
    private static final String LAUNCH = "{'launch':true,'tenantId':'default','pluginId':'BitbucketServerPlugin',"
            + "'dataSourceDetails':{'dataSourceId':'ds1','networkId':'default'},'metadata':{'incremental':false,'runTimestamp':1,'failures':0}}";
    private static final String ALICE = "[{'username':'alice','password':'secret'}]";

    @Rule
    public final EnvironmentVariables env = new EnvironmentVariables();

    private BitbucketServerStub server;
    private IngestionStub ingestion;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the stub bind a free port, which the seed picks up through baseUrl().
        server = new BitbucketServerStub(0, Paths.get("stubs/data/bitbucketserver.json"));
        // commits asked for are remembered for the whole JVM: forget those of earlier tests
        Field cache = Class.forName("com.torrotro.agatha.crawlers.bitbucketserver.services.CommitsCache").getDeclaredField("requestedCommits");
        // The cache is a static field (read with get(null)), and setAccessible allows reading it
        // whatever its access modifier is.
        cache.setAccessible(true);
        ((Cache<?, ?>) cache.get(null)).invalidateAll();
    }

    @After
    public void tearDown() {
        server.stop();
        if (ingestion != null) {
            ingestion.stop();
        }
    }

    private void crawl(String credentials, String filters, String message, String known) {
        String seed = "{'dataSources':[{'id':'ds1','pluginId':'BitbucketServerPlugin','networkId':'default','endpoint':'" + server.baseUrl()
                + "','credentials':" + credentials + ",'filters':" + filters + ",'crawlerConfig':{}}],"
                + "'jobs':[{'dataSourceId':'ds1','message':" + message + "}],'known':" + known + "}";
        // The quote swap covers the whole seed, including the caller's fragments, so those can use
        // single quotes as well.
        ingestion = IngestionStub.start(AgathaConfiguration.getIngestionRestPort(), seed.replace('\'', '"'));
        CrawlerRun.runUntilIdle(new BitbucketServerCrawler(), ingestion);
    }

    private Map<String, Object> record(String type, String artefactId) {
        // Fails with an AssertionError when no record of that type has the artefact id.
        return ingestion.records(type).stream().filter(r -> artefactId.equals(r.get("artefactId"))).findFirst().orElseThrow(AssertionError::new);
    }

    private Set<Object> artefactIds(String type) {
        // Collecting into a set hides duplicate records, so the assertions on these ids check
        // membership only.
        return ingestion.records(type).stream().map(r -> r.get("artefactId")).collect(Collectors.toSet());
    }

    @Test
    public void launchPushesCommitsPullRequestsAndTags() throws Exception {
        crawl(ALICE, "{}", LAUNCH, "[]");

        // every commit on a branch but c0, which is older than the crawl's cutoff
        assertEquals(new HashSet<>(Arrays.asList("PRJ/app/c1", "PRJ/app/c2", "PRJ/app/c3", "PRJ/app/c4", "PRJ/app/p1",
                "PRJ/app/w1", "PRJ/app/w2", "PRJ/lib/l1", "OPS/infra/i1")), artefactIds("COMMIT"));
        Map<String, Object> merge = record("COMMIT", "PRJ/app/c4");
        assertEquals("c4", merge.get("version"));
        // The merge commit's parents, c3 and p1, are given as full project/repo/hash ids in that
        // order.
        assertEquals(Arrays.asList("PRJ/app/c3", "PRJ/app/p1"), JsonPath.read(merge, "$.data['BitbucketServerPlugin.v1']['COMMIT.v1'][0].other.relations.parents"));
        assertEquals(4, (int) JsonPath.read(merge, "$.data['BitbucketServerPlugin.v1']['COMMIT.v1'][0].other.changedLines"));

        assertEquals(1, ingestion.records("PULL_REQUEST").size());
        Map<String, Object> pr = record("PULL_REQUEST", "PRJ/app/1");
        assertEquals("1767607300000", pr.get("version"));
        Map<String, Object> other = JsonPath.read(pr, "$.data['BitbucketServerPlugin.v1']['PULL_REQUEST.v1'][0].other");
        assertEquals(3, other.get("comments"));
        assertEquals("Alice Archer", other.get("mergedBy"));
        assertEquals(4, other.get("changedLines"));
        assertEquals("PRJ/app/c4", JsonPath.read(other, "$.relations.mergeCommitId"));

        // 26 tags: two pages of 25
        assertEquals(26, ingestion.records("LABEL").size());
        String hash = new BigInteger(1, MessageDigest.getInstance("SHA-1").digest("b1,c1".getBytes(StandardCharsets.UTF_8))).toString(16);
        // The label's artefact id and version are both the SHA-1 of "tag,commit", here "b1,c1".
        assertEquals(hash, record("LABEL", "PRJ/app/" + hash).get("version"));

        assertTrue(ingestion.deadLetters().isEmpty());
        // Every job the crawler pushed was acked, plus the seeded launch job, hence one more ack
        // than pushed jobs.
        assertEquals(ingestion.pushedJobs().size() + 1, ingestion.acked().size());
    }

    @Test
    public void probeReportsEachCredential() {
        // Turning the launch message into a probe with id probe1 makes the crawler test each of
        // the two credentials instead of crawling.
        crawl("[{'username':'alice','password':'secret'},{'username':'bob','password':'wrong'}]", "{}",
                LAUNCH.replace("'launch':true", "'launch':false,'probeId':'probe1'"), "[]");

        Map<Object, Map<String, Object>> results = ingestion.probeResults("probe1").stream().collect(Collectors.toMap(r -> r.get("username"), r -> r));
        assertEquals(2, results.size());
        assertEquals(true, results.get("alice").get("success"));
        assertEquals(false, results.get("bob").get("success"));
        // The failed probe carries the HTTP status as its reason and the endpoint it tried.
        assertEquals("Status: 401", results.get("bob").get("reason"));
        assertEquals(server.baseUrl(), results.get("bob").get("endpoint"));
    }

    @Test
    public void filtersSkipOtherProjectsAndRepos() {
        // Only PRJ is crawled, and of the two listed repositories only lib is in it, so infra in
        // OPS is skipped.
        crawl(ALICE, "{'BITBUCKETSERVER_PROJECTS':['PRJ'],'BITBUCKETSERVER_REPOS':['lib','infra']}", LAUNCH, "[]");

        assertEquals(new HashSet<>(Arrays.asList("PRJ/lib/l1")), artefactIds("COMMIT"));
        assertTrue(ingestion.records("PULL_REQUEST").isEmpty());
        assertTrue(ingestion.records("LABEL").isEmpty());
    }

    @Test
    public void knownCommitStopsTheParentWalk() {
        // Only repository app is crawled, and w2 is marked known from the start.
        crawl(ALICE, "{'BITBUCKETSERVER_REPOS':['app']}", LAUNCH,
                "[{'dataSourceId':'ds1','dataSourceType':'COMMIT','artefactId':'PRJ/app/w2','version':'w2'}]");

        // w1 is reached only from the head of branch wip, w2
        Set<Object> commits = artefactIds("COMMIT");
        assertTrue(commits.contains("PRJ/app/c3"));
        assertFalse(commits.contains("PRJ/app/w2"));
        assertFalse(commits.contains("PRJ/app/w1"));
    }

    @Test
    public void failingJobIsRetriedThenBuried() {
        // Allows one retry; the rule restores the variable after the test.
        env.set("XLINSIGHT_CRAWLER_MAX_RETRY", "1");
        crawl("[{'username':'alice','password':'wrong'}]", "{}", LAUNCH, "[]");

        List<Object> failures = ingestion.pushedJobs().stream().map(m -> JsonPath.read(m, "$.metadata.failures")).collect(Collectors.toList());
        // The job is requeued twice, with failure counts 1 and then 2, before it is buried.
        assertEquals(Arrays.asList(1, 2), failures);
        assertEquals(1, ingestion.deadLetters().size());
        // The dead letter keeps the last failure count and an error message holding the 401
        // status.
        assertEquals(2, (int) JsonPath.read(ingestion.deadLetters().get(0), "$.metadata.failures"));
        assertTrue(JsonPath.<String>read(ingestion.deadLetters().get(0), "$.metadata.errorMessage").contains("Response status: 401"));
    }
}
