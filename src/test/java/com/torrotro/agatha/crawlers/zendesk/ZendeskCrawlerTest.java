/*
 * Runs the Zendesk crawler end to end. Each test writes a copy of stubs/data/zendesk.json, edited
 * or not, to a temporary file and serves it from a Zendesk stub. It then seeds an ingestion stub
 * with two data sources and the job messages and crawls until ingestion is idle. run stops both
 * stubs and deletes the file before returning, and the tests read records, pushed jobs, dead
 * letters and probe results from the stopped ingestion stub. The tests cover the FIELDS and TICKET
 * records of a launch, probes with right and wrong passwords, a known ticket, search paging over
 * 120 tickets and when the FIELDS version changes.
 */
package com.torrotro.agatha.crawlers.zendesk;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jayway.jsonpath.JsonPath;
import com.torrotro.agatha.AgathaConfiguration;
import com.torrotro.agatha.crawlers.CrawlerRun;
import com.torrotro.stubs.IngestionStub;
import com.torrotro.stubs.ZendeskStub;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.contrib.java.lang.system.EnvironmentVariables;

@SuppressWarnings("unchecked")
public class ZendeskCrawlerTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * JsonPath of the first TICKET unit in a pushed record; tests append field paths to it.
     */
    private static final String TICKET = "$.data['ZendeskPlugin.v1']['TICKET.v1'][0]";
    /**
     * Written with single quotes; run turns every single quote of the seed into a double quote, so
     * no value here may itself hold an apostrophe.
     */
    private static final String LAUNCH = "{'launch':true,'tenantId':'default','pluginId':'ZendeskPlugin',"
            + "'dataSourceDetails':{'dataSourceId':'ds1','networkId':'default'},'metadata':{'incremental':false,'runTimestamp':1,'failures':0}}";

    // The sample data is dated 2026; look far enough back for it.
    @Rule
    public final EnvironmentVariables env = new EnvironmentVariables().set("XLINSIGHT_CRAWL_YEARS_BACK", "30");

    /**
     * Reads the file anew on each call, so every caller gets its own tree and edits to one copy
     * never reach another.
     */
    private static ObjectNode sampleData() throws Exception {
        return (ObjectNode) MAPPER.readTree(new File("stubs/data/zendesk.json"));
    }

    /**
     * Runs the crawler against the Zendesk stand-in serving data and an ingestion stand-in seeded
     * with data source ds1 (right password) and ds2 (wrong password), the jobs and known artefacts.
     */
    private static IngestionStub run(ObjectNode data, String jobs, String known) throws Exception {
        // The stub is built from a file path, so the edited tree is written out to a temporary
        // file first.
        Path dataFile = Files.createTempFile("zendesk", ".json");
        MAPPER.writeValue(dataFile.toFile(), data);
        ZendeskStub zendesk = new ZendeskStub(0, dataFile);
        String source = "{'id':'%s','pluginId':'ZendeskPlugin','networkId':'default','endpoint':'" + zendesk.baseUrl()
                + "','credentials':[{'username':'agent@example.com','password':'%s'}],'filters':{},'crawlerConfig':{}}";
        String seed = "{'dataSources':[" + String.format(source, "ds1", "secret") + "," + String.format(source, "ds2", "wrong")
                + "],'jobs':" + jobs + ",'known':" + known + "}";
        IngestionStub ingestion = IngestionStub.start(AgathaConfiguration.getIngestionRestPort(), seed.replace('\'', '"'));
        // The finally block stops both stubs and removes the file even when the crawl throws; the
        // returned stub is already stopped, and callers only read what it recorded.
        try {
            CrawlerRun.runUntilIdle(new ZendeskCrawler(), ingestion);
        } finally {
            ingestion.stop();
            zendesk.stop();
            Files.delete(dataFile);
        }
        return ingestion;
    }

    private static IngestionStub launch(ObjectNode data, String known) throws Exception {
        return run(data, "[{'dataSourceId':'ds1','message':" + LAUNCH + "}]", known);
    }

    /**
     * Collects into a set, so comparing its size with the record count shows duplicate artefact
     * ids.
     */
    private static Set<String> artefactIds(List<Map<String, Object>> records) {
        return records.stream().map(r -> (String) r.get("artefactId")).collect(Collectors.toSet());
    }

    @Test
    public void launchYieldsFieldsAndOneTicketRecordPerTicket() throws Exception {
        IngestionStub ingestion = launch(sampleData(), "[]");

        List<Map<String, Object>> fields = ingestion.records("FIELDS");
        Assert.assertEquals(1, fields.size());
        Assert.assertEquals("fields", fields.get(0).get("artefactId"));
        Map<String, Object> um = JsonPath.read(fields.get(0), "$.data['ZendeskPlugin.v1']['FIELDS.v1'][0]");
        // The FIELDS version must be the SHA-1 of the unit's JSON text as this mapper writes it,
        // in the hex form sha1 produces.
        Assert.assertEquals(sha1(MAPPER.writeValueAsString(um)), fields.get(0).get("version"));
        // Only the removable fields, typed.
        Assert.assertEquals("{32={type=long, title={displayName=Hours spent}}, 33={type=string_not_analyzed, title={displayName=Product}}}",
                new TreeMap<>((Map<String, Object>) um.get("fields")).toString());

        // toMap throws on a repeated artefactId, so a ticket pushed twice fails here before the
        // count is checked.
        Map<String, Map<String, Object>> tickets = ingestion.records("TICKET").stream()
                .collect(Collectors.toMap(r -> (String) r.get("artefactId"), r -> r));
        Assert.assertEquals(3, tickets.size());
        for (JsonNode ticket : sampleData().path("tickets")) {
            // Each ticket's version is its updated_at turned into a long by
            // ZendeskUtil.dateAsLong, written as decimal text.
            Assert.assertEquals(ZendeskUtil.dateAsLong(ticket.path("updated_at").asText()).toString(),
                    tickets.get("ticket-" + ticket.path("id").asText()).get("version"));
        }
        Assert.assertEquals("Acme", JsonPath.read(tickets.get("ticket-1"), TICKET + ".additionalFields.organization"));
        Assert.assertEquals("Support", JsonPath.read(tickets.get("ticket-1"), TICKET + ".additionalFields.group"));
        Assert.assertEquals("false", JsonPath.read(tickets.get("ticket-2"), TICKET + ".additionalFields.isPublic"));
        Assert.assertTrue(ingestion.deadLetters().isEmpty());
    }

    @Test
    public void probeSucceedsOnlyForTheRightPassword() throws Exception {
        // Turns LAUNCH into a probe template: launch false plus a probeId slot, and the single ds1
        // in LAUNCH becomes a second slot, so format(probe, "p1", "ds1") gives probe p1 on ds1.
        String probe = LAUNCH.replace("'launch':true", "'launch':false,'probeId':'%s'").replace("ds1", "%s");
        IngestionStub ingestion = run(sampleData(), "[{'dataSourceId':'ds1','message':" + String.format(probe, "p1", "ds1")
                + "},{'dataSourceId':'ds2','message':" + String.format(probe, "p2", "ds2") + "}]", "[]");

        Assert.assertEquals(true, ingestion.probeResults("p1").get(0).get("success"));
        Assert.assertEquals(false, ingestion.probeResults("p2").get(0).get("success"));
        Assert.assertEquals("Status: 401", ingestion.probeResults("p2").get(0).get("reason"));
    }

    @Test
    public void knownTicketIsNotQueuedAgain() throws Exception {
        // Marks ticket-2 as known at the version dateAsLong gives for that timestamp; the launch
        // must then push only the other two tickets and queue no job for ticket id 2.
        IngestionStub ingestion = launch(sampleData(), "[{'dataSourceId':'ds1','dataSourceType':'TICKET','artefactId':'ticket-2','version':'"
                + ZendeskUtil.dateAsLong("2026-04-03T11:30:00Z") + "'}]");

        Assert.assertEquals(new HashSet<>(Arrays.asList("ticket-1", "ticket-3")), artefactIds(ingestion.records("TICKET")));
        Assert.assertTrue(ingestion.pushedJobs().stream().noneMatch(job -> "2".equals(job.get("ticketId"))));
    }

    /**
     * 120 tickets: a first page of 50, then the window of tickets older than that page, read in
     * two pages of 50 and 21.
     */
    @Test
    public void searchPagingReachesTheLastPage() throws Exception {
        ObjectNode data = sampleData();
        ArrayNode tickets = data.putArray("tickets");
        // updated_at climbs a minute per ticket: i = 61 gives hour 61 / 60 = 1 and minute 61 % 60
        // = 1, so 01:01, and i = 120 gives 02:00, so each timestamp is distinct and ordered by id.
        for (int i = 1; i <= 120; i++) {
            // A fresh sampleData per pass gives a new node each time; reusing one node would add
            // the same object 120 times, all with the last id.
            ObjectNode ticket = (ObjectNode) sampleData().path("tickets").get(0);
            tickets.add(ticket.put("id", i).put("updated_at", String.format("2026-06-01T%02d:%02d:00Z", i / 60, i % 60)));
        }
        IngestionStub ingestion = launch(data, "[]");

        // 120 distinct ids and 120 records together mean each ticket was pushed once; a job with
        // page 2 shows a follow-up page was requested.
        Assert.assertEquals(120, artefactIds(ingestion.records("TICKET")).size());
        Assert.assertEquals(120, ingestion.records("TICKET").size());
        Assert.assertTrue(ingestion.pushedJobs().stream().anyMatch(job -> Integer.valueOf(2).equals(job.get("page"))));
    }

    @Test
    public void fieldsVersionChangesOnlyWhenTheFieldsChange() throws Exception {
        ObjectNode data = sampleData();
        // Tickets are dropped because only the FIELDS version is compared here.
        data.remove("tickets");
        Object version = launch(data, "[]").records("FIELDS").get(0).get("version");

        // A field that is not kept (not removable) changes: same version.
        ((ObjectNode) data.path("ticket_fields").get(0)).put("title", "Topic");
        Assert.assertEquals(version, launch(data, "[]").records("FIELDS").get(0).get("version"));

        ((ObjectNode) data.path("ticket_fields").get(2)).put("title", "Product line");
        // Renaming the third field, one that is kept, changes the hashed unit and so the version.
        Assert.assertNotEquals(version, launch(data, "[]").records("FIELDS").get(0).get("version"));
    }

    private static String sha1(String text) throws Exception {
        // Signum 1 reads the digest as a positive number; toString(16) omits leading zeros, so the
        // hex can be shorter than 40 characters.
        return new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))).toString(16);
    }
}
