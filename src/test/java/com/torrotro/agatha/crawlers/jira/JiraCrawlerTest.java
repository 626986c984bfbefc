/*
 * Runs the Jira crawler end to end, against a Jira stub and an ingestion stub seeded with data
 * sources and jobs built from format templates. crawl() seeds one source with a launch job and
 * runs the crawler until the ingestion stub is idle. The probe test seeds two sources with their
 * own probe jobs. The tests check the recorded custom fields, each ticket's history, probe results
 * and search paging over generated data files. issues() writes those generated files to temporary
 * paths.
 */
package com.torrotro.agatha.crawlers.jira;

import static org.junit.Assert.assertEquals;

import com.jayway.jsonpath.JsonPath;
import com.torrotro.agatha.AgathaConfiguration;
import com.torrotro.agatha.crawlers.CrawlerRun;
import com.torrotro.stubs.IngestionStub;
import com.torrotro.stubs.JiraStub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;

/**
 * The Jira crawler run as its main runs it, against the Jira and ingestion stand-ins.
 */
public class JiraCrawlerTest {
    /**
     * The first %s is the data source id, which %1$s reuses in dataSourceDetails. The second %s
     * supplies the message's leading fields, either launch or probeId.
     */
    private static final String JOB = "{\"dataSourceId\":\"%s\",\"message\":{%s,\"tenantId\":\"default\",\"pluginId\":\"JiraPlugin\","
            + "\"dataSourceDetails\":{\"dataSourceId\":\"%1$s\",\"networkId\":\"default\"},"
            + "\"metadata\":{\"incremental\":false,\"runTimestamp\":1,\"failures\":0}}}";
    /**
     * Takes the source id, the endpoint and the password, in that order; the username is fixed and
     * must match a user in the Jira data file.
     */
    private static final String SOURCE = "{\"id\":\"%s\",\"pluginId\":\"JiraPlugin\",\"networkId\":\"default\",\"endpoint\":\"%s\","
            + "\"credentials\":[{\"username\":\"jira-user\",\"password\":\"%s\"}],\"filters\":{},\"crawlerConfig\":{}}";

    private JiraStub jira;
    private IngestionStub ingestion;

    @After
    public void stop() {
        // Both fields are set in every test before the crawl, so no null check is needed.
        ingestion.stop();
        jira.stop();
    }

    @Test
    public void launchYieldsTheFieldsAndEachIssueWithItsHistory() throws IOException {
        crawl(Paths.get("stubs/data/jira.json"));

        List<Map<String, Object>> fields = ingestion.records("FIELDS");
        assertEquals(1, fields.size());
        // Only the three custom fields are kept in the map, with their types given per field id.
        Map<String, Map<String, Object>> custom = JsonPath.read(fields.get(0), "$.data['JiraPlugin.v1']['FIELDS.v1'][0].fields");
        assertEquals(Arrays.asList("double", "multi_select", "long"), Stream.of("customfield_10002", "customfield_10100",
                "customfield_10200").map(id -> custom.get(id).get("type")).collect(Collectors.toList()));
        assertEquals(3, custom.size());
        // PRJ-0 was last updated before the crawled window
        assertEquals(Arrays.asList("ticket-10001", "ticket-10002", "ticket-10003", "ticket-10004", "ticket-10005"),
                ingestion.records("TICKET").stream().map(r -> (String) r.get("artefactId")).sorted().collect(Collectors.toList()));

        // newest state first, one per change plus the first state, each with who made it
        Map<String, Object> ci = ingestion.records("TICKET").stream().filter(r -> r.get("artefactId").equals("ticket-10001")).findFirst().get();
        String tickets = "$.data['JiraPlugin.v1']['TICKET.v1']";
        assertEquals("2026-10-05T10:00:00.000+0000", ci.get("version"));
        // History entries are indexed from 0 for the first state, so two changes give versions 2,
        // 1 and 0, newest first.
        assertEquals(Arrays.asList(2, 1, 0), JsonPath.read(ci, tickets + "[*].version"));
        assertEquals(Arrays.asList("Done", "In Progress", "Open"), JsonPath.read(ci, tickets + "[*].status"));
        assertEquals(Arrays.asList("jdoe", "jdoe", null), JsonPath.read(ci, tickets + "[*].assignee"));
        assertEquals(Arrays.asList("Bo White", "John Doe", "Ann Smith"), JsonPath.read(ci, tickets + "[*].versionCreatedBy"));
        // the due date moved from 2026-10-24 to 2026-10-31 (midnight UTC) in the newest change
        assertEquals(Arrays.asList(1793404800000L, 1792800000000L, 1792800000000L), JsonPath.read(ci, tickets + "[*].additionalFields.due_date"));
        assertEquals("PRJ-1", JsonPath.read(ci, tickets + "[0].other.raw.key"));
        Map<String, Object> bug = ingestion.records("TICKET").stream().filter(r -> r.get("artefactId").equals("ticket-10002")).findFirst().get();
        // The labels list in each history entry reflects the labels at that point, so the oldest
        // state has one label fewer.
        assertEquals(Arrays.asList(Arrays.asList("backend", "auth"), Arrays.asList("backend", "auth"), Arrays.asList("backend")),
                JsonPath.read(bug, tickets + "[*].labels"));
    }

    @Test
    public void probeTellsAGoodCredentialFromAWrongPassword() throws IOException {
        jira = new JiraStub(0, Paths.get("stubs/data/jira.json"));
        // Two data sources share the Jira stub but differ in password, each with its own probe
        // job, so the two probes are reported separately.
        ingestion = IngestionStub.start(AgathaConfiguration.getIngestionRestPort(), "{\"dataSources\":[" + String.format(SOURCE, "good", jira.baseUrl(), "s3cret") + ","
                + String.format(SOURCE, "bad", jira.baseUrl(), "wrong") + "],\"jobs\":["
                + String.format(JOB, "good", "\"probeId\":\"p-good\"") + "," + String.format(JOB, "bad", "\"probeId\":\"p-bad\"") + "]}");
        CrawlerRun.runUntilIdle(new JiraCrawler(), ingestion);

        assertEquals(true, ingestion.probeResults("p-good").get(0).get("success"));
        assertEquals(false, ingestion.probeResults("p-bad").get(0).get("success"));
        // The rejected credential reports the HTTP status as its reason.
        assertEquals("Status: 401", ingestion.probeResults("p-bad").get(0).get("reason"));
    }

    @Test
    public void searchPagingReachesEveryIssueOnce() throws IOException {
        // 101 issues: the undated page of 50, then dated pages of 50 overlapping by one
        crawl(issues(101));

        List<Object> crawled = ingestion.pushedJobs().stream().filter(j -> "JiraIssueCrawlMessage".equals(j.get("dataKey")))
                .map(j -> j.get("id")).sorted().collect(Collectors.toList());
        // The ids run from 20000 to 20100 and all have five digits, so sorting them as strings
        // matches numeric order. Equal lists mean no issue was missed or crawled twice.
        assertEquals(IntStream.range(0, 101).mapToObj(i -> "" + (20000 + i)).collect(Collectors.toList()), crawled);
        assertEquals(101, ingestion.records("TICKET").size());
    }

    @Test
    public void aProjectWithOneIssueEnds() throws IOException {
        // With one issue, the first page is also the last, so the search has to end after it.
        crawl(issues(1));

        assertEquals(1, ingestion.records("TICKET").size());
    }

    private void crawl(Path data) throws IOException {
        jira = new JiraStub(0, data);
        // A single source, ds1, is seeded with a launch job, using the password the data file
        // accepts.
        ingestion = IngestionStub.start(AgathaConfiguration.getIngestionRestPort(), "{\"dataSources\":[" + String.format(SOURCE, "ds1", jira.baseUrl(), "s3cret")
                + "],\"jobs\":[" + String.format(JOB, "ds1", "\"launch\":true") + "]}");
        CrawlerRun.runUntilIdle(new JiraCrawler(), ingestion);
    }

    // A Jira data file of n issues updated an hour apart
    private static Path issues(int n) throws IOException {
        // Issue i gets id 20000+i, key GEN-i, and an update time i+1 hours after the fixed start,
        // all in UTC. The Z pattern writes the offset as +0000, the form Jira timestamps use.
        String issues = IntStream.range(0, n).mapToObj(i -> String.format("{\"id\":\"%d\",\"key\":\"GEN-%d\",\"fields\":{\"summary\":\"Issue %2$d\","
                + "\"created\":\"2026-10-01T00:00:00.000+0000\",\"updated\":\"%s\"}}", 20000 + i, i,
                new org.joda.time.DateTime(2026, 10, 1, 0, 0, org.joda.time.DateTimeZone.UTC).plusHours(i + 1).toString("yyyy-MM-dd'T'HH:mm:ss.SSSZ")))
                .collect(Collectors.joining(","));
        Path file = Files.createTempFile("jira", ".json");
        // The data file's users map holds the one accepted password, and now fixes the stub's
        // clock.
        Files.write(file, ("{\"users\":{\"jira-user\":\"s3cret\"},\"now\":\"2026-12-01T00:00:00.000+0000\","
                + "\"fields\":[{\"id\":\"summary\",\"name\":\"Summary\"}],\"issues\":[" + issues + "]}").getBytes(StandardCharsets.UTF_8));
        // The temporary file is deleted when the JVM exits, not when the test ends.
        file.toFile().deleteOnExit();
        return file;
    }
}
