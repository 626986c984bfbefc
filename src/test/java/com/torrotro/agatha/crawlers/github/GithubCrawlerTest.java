/*
 * Runs the GitHub crawler end to end, against a GitHub stub loaded from a data file and an
 * ingestion stub seeded per test. run() builds either a launch or a probe job from its arguments,
 * along with the credentials, the repository filter and the known commits, then runs the crawler
 * until the ingestion stub is idle. The tests read back recorded versions per artefact, pushed job
 * keys and probe results. They check commits, tags and the pull request, the known-commit cutoff,
 * the repository filter, and that a rate-limited credential is blocked.
 */
package com.torrotro.agatha.crawlers.github;

import com.jayway.jsonpath.JsonPath;
import com.torrotro.agatha.AgathaConfiguration;
import com.torrotro.agatha.crawlers.CrawlerRun;
import com.torrotro.impact.api.CrawlerCredentialsDTO.CredentialsWrapper;
import com.torrotro.stubs.GithubStub;
import com.torrotro.stubs.IngestionStub;

import java.nio.file.Paths;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Commits are remembered per JVM (CommitsCache), so each test crawls its own repository.
 */
public class GithubCrawlerTest {
    private GithubStub github;
    private IngestionStub ingestion;

    @Before
    public void startGithub() throws Exception {
        // Port 0 lets the stub take a free port, which run() puts into the seed through baseUrl().
        github = new GithubStub(0, Paths.get("stubs/data/github.json"));
    }

    @After
    public void stop() {
        if (ingestion != null) {
            ingestion.stop();
        }
        github.stop();
    }

    private GithubCrawler run(String credentials, String repos, String known, String probeId) {
        // A null probeId gives a launch job with probeId null; otherwise launch is false and the
        // probe id is quoted. The credentials, repos and known strings are fragments placed inside
        // JSON arrays, so an empty string yields an empty list.
        String seed = ("{'dataSources':[{'id':'ds1','pluginId':'GithubPlugin','networkId':'default','endpoint':'" + github.baseUrl()
                + "','credentials':[" + credentials + "],'filters':{'GITHUB_REPOS':[" + repos + "]},'crawlerConfig':{}}],"
                + "'jobs':[{'dataSourceId':'ds1','message':{'launch':" + (probeId == null) + ",'probeId':" + (probeId == null ? null : "'" + probeId + "'")
                + ",'tenantId':'default','pluginId':'GithubPlugin','dataSourceDetails':{'dataSourceId':'ds1','networkId':'default'},"
                + "'metadata':{'incremental':false,'runTimestamp':1,'failures':0}}}],'known':[" + known + "]}").replace('\'', '"');
        ingestion = IngestionStub.start(AgathaConfiguration.getIngestionRestPort(), seed);
        // Returned so that tests can inspect the crawler's blocked credentials afterwards.
        GithubCrawler crawler = new GithubCrawler();
        CrawlerRun.runUntilIdle(crawler, ingestion);
        return crawler;
    }

    private Map<String, Object> versions(String type) {
        Map<String, Object> versions = new HashMap<>();
        // put() overwrites, so a duplicate record collapses into one entry instead of failing.
        ingestion.records(type).forEach(r -> versions.put((String) r.get("artefactId"), r.get("version")));
        return versions;
    }

    @Test
    public void launchYieldsCommitsTagsAndPullRequest() {
        run("{'username':'octo','password':'secret'}", "'widgets'", "", null);

        Map<String, Object> commits = new HashMap<>();
        for (String sha : Arrays.asList("c1", "c2", "c3", "c4")) {
            commits.put("acme/widgets/" + sha, sha);
        }
        assertEquals(commits, versions("COMMIT"));
        Map<String, Object> labels = new HashMap<>();
        // A tag label maps the tag's artefact id to the hash of the commit it points at.
        labels.put("acme/widgets/v1.0", "c3");
        labels.put("acme/widgets/v0.9", "c2");
        assertEquals(labels, versions("LABEL"));
        // The pull request's version is its update time in epoch milliseconds, as a string.
        String updated = String.valueOf(Instant.parse("2026-12-04T10:00:00Z").toEpochMilli());
        assertEquals(Map.of("acme/widgets/1", updated), versions("PULL_REQUEST"));
        // the pull request's commits come from two pages
        List<String> prCommits = JsonPath.read(ingestion.records("PULL_REQUEST").get(0),
                "$.data['GithubPlugin.v1']['PULL_REQUEST.v1'][0].other.relations.commits.to");
        assertEquals(Arrays.asList("acme/widgets/c2", "acme/widgets/c3", "acme/widgets/c4"), prCommits);
        // a commits page job is keyed by its repository, not by the repository list
        assertEquals(List.of("3-commits--/repos/acme/widgets/commits?per_page=50&page=1",
                "3-commits--/repos/acme/widgets/commits?per_page=50&page=2"), ingestion.pushedJobs().stream().filter(j -> "GithubCommitsJobMessage".equals(j.get("dataKey")))
                .map(j -> j.get("messageKey")).collect(Collectors.toList()));
        assertTrue(ingestion.deadLetters().isEmpty());
    }

    @Test
    public void probeTellsGoodFromWrongPassword() {
        // The same user twice, with right and wrong passwords, so the results come back in
        // credential order as true, then false.
        run("{'username':'octo','password':'secret'},{'username':'octo','password':'wrong'}", "", "", "probe1");

        assertEquals(Arrays.asList(true, false),
                ingestion.probeResults("probe1").stream().map(r -> r.get("success")).collect(Collectors.toList()));
    }

    @Test
    public void knownCommitStopsParentWalkAndOtherReposAreSkipped() {
        // the feature branch g4 -> g3 -> g2 -> g1 is reached only by walking parents; g3 is known
        run("{'username':'octo','password':'secret'}", "'gadgets'",
                "{'dataSourceId':'ds1','dataSourceType':'COMMIT','artefactId':'acme/gadgets/g3','version':'g3'}", null);

        Map<String, Object> commits = versions("COMMIT");
        assertTrue(commits.containsKey("acme/gadgets/g4"));
        assertTrue(commits.containsKey("acme/gadgets/g1"));
        // g3 is known and g2 lies behind it, so neither is pushed, while g4 and g1 are.
        assertFalse(commits.containsKey("acme/gadgets/g2"));
        // Filtering on gadgets means no pushed job refers to the widgets repository.
        assertFalse(ingestion.pushedJobs().stream().anyMatch(j -> "widgets".equals(j.get("repoName"))));
    }

    @Test
    public void rateLimitBlocksCredentialsAndRequeuesForTheOther() {
        GithubCrawler crawler = run("{'username':'limited','password':'secret'},{'username':'octo','password':'secret'}",
                "'gizmos'", "", null);

        // only the launch job met the 403: every later job ran with the other credentials
        List<Object> keys = ingestion.pushedJobs().stream().map(j -> j.get("messageKey")).collect(Collectors.toList());
        assertEquals(1, ingestion.pushedJobs().stream().filter(j -> Boolean.TRUE.equals(j.get("launch"))).count());
        // Equal sizes of the key list and key set mean no job key was pushed twice.
        assertEquals(keys.size(), new HashSet<>(keys).size());
        assertEquals(Map.of("acme/gizmos/z1", "z1"), versions("COMMIT"));
        // A blocked credential is present in the cache; the value itself is not checked here.
        assertNotNull(crawler.getBlockedCredentials().getIfPresent(new CredentialsWrapper("limited", "secret")));
    }
}
