/*
 * Runs the crawlers' ingestion client against an ingestion stub that each test starts fresh and
 * seeds with one data source, two jobs and one known commit. The blocking client is built over the
 * async REST client, and both share one Jackson mapper. The tests drive the client through leasing
 * and acking jobs, pushing jobs and dead letters, pushing data, asking which artefacts are known,
 * and sending probe results, metrics and context keys. Each test then reads back what the stub
 * recorded to check the outcome. The last test restarts the stub with a different expected
 * password, so the push is refused.
 */
package com.torrotro.agatha.crawlers.api;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.agatha.AgathaConfiguration;
import com.torrotro.impact.api.AckUmMessagesVM;
import com.torrotro.impact.api.BaseCrawlerMessage;
import com.torrotro.impact.api.CheckWhichUMArtefactsAreKnownRequestVM;
import com.torrotro.impact.api.CrawlerDataSourceDetails;
import com.torrotro.impact.api.CrawlerJobMetadata;
import com.torrotro.impact.api.CrawlerMessageWithCredentials;
import com.torrotro.impact.api.CrawlerProbeResultVM;
import com.torrotro.impact.api.CrawlerResourcesMetrics;
import com.torrotro.impact.api.DataSourceTypeEnum;
import com.torrotro.impact.api.KnownArtefactRequestDescriptionVM;
import com.torrotro.impact.api.ProbeResultMetadataVM;
import com.torrotro.impact.api.PushCrawlerUMDataHelper;
import com.torrotro.impact.api.PushCrawlerUMMessagesRequestVM;
import com.torrotro.impact.api.PushProbeUMStatusRequestVM;
import com.torrotro.impact.api.SetContextKeyRequest;
import com.torrotro.stubs.IngestionStub;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.contrib.java.lang.system.EnvironmentVariables;

/**
 * The ingestion client as the crawlers build it, against the ingestion stand-in on the configured port.
 */
public class IngestionApiStubTest {
    /**
     * Seed with one launch job that is due now and one job whose delayUntil is set 600_000 ms (ten
     * minutes) after class loading, so it is never due while a test runs. The known entry makes
     * version v1 of commit c1 known before any push. Single quotes are swapped for double quotes
     * after concatenation, so no seeded value may itself contain a quote.
     */
    private static final String SEED = ("{'dataSources':[{'id':'ds1','pluginId':'GithubPlugin','networkId':'default',"
            + "'endpoint':'http://localhost:1','credentials':[{'username':'u','password':'p'}],'filters':{'GITHUB_REPOS':['r1']},'crawlerConfig':{}}],"
            + "'jobs':[{'dataSourceId':'ds1','message':{'launch':true,'tenantId':'default','pluginId':'GithubPlugin',"
            + "'dataSourceDetails':{'dataSourceId':'ds1','networkId':'default'},'metadata':{'incremental':false,'runTimestamp':1,'failures':0}}},"
            + "{'dataSourceId':'ds1','message':{'pluginId':'GithubPlugin','dataSourceDetails':{'dataSourceId':'ds1','networkId':'default'},"
            + "'metadata':{'delayUntil':" + (System.currentTimeMillis() + 600_000) + "}}}],"
            + "'known':[{'dataSourceId':'ds1','dataSourceType':'COMMIT','artefactId':'c1','version':'v1'}]}").replace('\'', '"');

    /**
     * Ignoring unknown properties keeps a response field that the view models lack from failing
     * deserialization.
     */
    private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final IngestionApiAsync asyncApi = new IngestionApiRestImpl(mapper);
    /**
     * The blocking client is built over asyncApi, which resourcesMetricsAndContextKeysAreSent also
     * calls directly.
     */
    private final IngestionApi api = new IngestionApiImpl(asyncApi);
    private IngestionStub ingestion;

    /**
     * The rule restores every variable it set once the test ends, so the changed password in
     * refusedPushFails reaches no other test.
     */
    @Rule
    public final EnvironmentVariables environmentVariables = new EnvironmentVariables();

    @Before
    public void startIngestion() {
        // A fresh stub per test means leases, queues, acks and stored records never carry over
        // from one test to the next.
        ingestion = IngestionStub.start(AgathaConfiguration.getIngestionRestPort(), SEED);
    }

    @After
    public void stopIngestion() {
        // refusedPushFails replaces the stub, so this stops whichever instance the field holds
        // last.
        ingestion.stop();
    }

    @Test
    public void pullsDueJobWithCredentialsOnceWhileLeased() {
        // The first pull leases the due launch job, with the data source's credentials and filter
        // values attached to it.
        List<CrawlerMessageWithCredentials> pulled = api.pullUMMessage("GithubPlugin", "default").getMessages();
        Assert.assertEquals(1, pulled.size());
        Assert.assertTrue(pulled.get(0).getMessage().isLaunch());
        Assert.assertEquals("ds1", pulled.get(0).getDataSourceId());
        Assert.assertEquals("p", pulled.get(0).getCredentials().getCredentials().get(0).getPassword());
        Assert.assertEquals(List.of("r1"), pulled.get(0).getCredentials().getFilterValues("GITHUB_REPOS"));
        // leased launch job and delayed job are not handed out; other plugins get nothing
        Assert.assertTrue(api.pullUMMessage("GithubPlugin", "default").getMessages().isEmpty());
        Assert.assertTrue(api.pullUMMessage("JiraPlugin", "default").getMessages().isEmpty());
    }

    @Test
    public void pushedJobIsQueuedAndAckRemovesIt() {
        // Pulling and acking the seeded launch job first leaves the pushed job as the only one the
        // next pull can return.
        ack(api.pullUMMessage("GithubPlugin", "default").getMessages().get(0).getMessageId());
        api.pushUMMessage(push(message().setDataKey("repo/r1")));
        CrawlerMessageWithCredentials pulled = api.pullUMMessage("GithubPlugin", "default").getMessages().get(0);
        Assert.assertEquals("repo/r1", pulled.getMessage().getDataKey());
        // A pulled job that is not yet acked keeps the stub busy.
        Assert.assertFalse(ingestion.isIdle());
        ack(pulled.getMessageId());
        // Acks are recorded in order: the seeded launch job's id m1 first, then the id of the
        // pushed job.
        Assert.assertEquals(List.of("m1", pulled.getMessageId()), ingestion.acked());
        Assert.assertEquals("repo/r1", ingestion.pushedJobs().get(0).get("dataKey"));

        // A push flagged as a dead letter lands in deadLetters, and the job queue keeps its single
        // entry.
        api.pushUMMessage(push(message().setDataKey("dead")).setDlq(true));
        Assert.assertEquals("dead", ingestion.deadLetters().get(0).get("dataKey"));
        Assert.assertEquals(1, ingestion.pushedJobs().size());
    }

    @Test
    public void dataPushTellsWhetherVersionWasKnownAndQuestionIsNotStored() {
        // Trace: c1/v1 is seeded, so it is known; c1/v2 is new, so it is not; c1/v2 is then known.
        // The null-data pushes only ask, so c2/v1 stays unknown on the second try too.
        Assert.assertTrue(api.pushUMData(data("c1", "v1", Map.of("sha", "c1"))).isKnown());
        Assert.assertFalse(api.pushUMData(data("c1", "v2", Map.of("sha", "c1"))).isKnown());
        Assert.assertTrue(api.pushUMData(data("c1", "v2", null)).isKnown());
        Assert.assertFalse(api.pushUMData(data("c2", "v1", null)).isKnown());
        Assert.assertFalse(api.pushUMData(data("c2", "v1", null)).isKnown());
        // The pushes with null data add no record, so the count stays at two, and the second
        // record holds the data map.
        Assert.assertEquals(2, ingestion.records("COMMIT").size());
        Assert.assertEquals(Map.of("sha", "c1"), ingestion.records("COMMIT").get(1).get("data"));
    }

    @Test
    public void knownArtefactsAreAnsweredFromTheStore() {
        CheckWhichUMArtefactsAreKnownRequestVM request = new CheckWhichUMArtefactsAreKnownRequestVM()
                .setDataSourceId("ds1").setDataSourceType(DataSourceTypeEnum.COMMIT).setPluginId("GithubPlugin").setTenantId("default")
                .setArtefacts(List.of(new KnownArtefactRequestDescriptionVM().setArtefactId("c1").setVersion("v1"),
                        new KnownArtefactRequestDescriptionVM().setArtefactId("c1x").setVersion("v1")));
        // Keying the answers by artefact id makes the check independent of the order the answers
        // come back in.
        Map<String, Boolean> known = new HashMap<>();
        api.checkWhichUMArtefactsAreKnown(request).getArtefacts().forEach(a -> known.put(a.getArtefactId(), a.getIsKnown()));
        Assert.assertEquals(Map.of("c1", true, "c1x", false), known);
    }

    @Test
    public void probeStatusIsStoredPerProbe() {
        api.pushProbeUmStatus(new PushProbeUMStatusRequestVM().setProbeId("probe1").setDataSourceId("ds1")
                .setProbeStatus(new CrawlerProbeResultVM().setResults(List.of(
                        new ProbeResultMetadataVM().setEndpoint("http://localhost:1").setUsername("u").setSuccess(true)))));
        Assert.assertEquals(true, ingestion.probeResults("probe1").get(0).get("success"));
        Assert.assertEquals("u", ingestion.probeResults("probe1").get(0).get("username"));
    }

    @Test
    public void resourcesMetricsAndContextKeysAreSent() throws Exception {
        Assert.assertNotNull(api.pushCrawlerResourcesMetrics(new CrawlerResourcesMetrics()));
        // get() blocks until the send completes and rethrows any failure, so the test fails if the
        // request fails even though nothing is asserted.
        asyncApi.sendContextKeyValues(new SetContextKeyRequest()).toCompletableFuture().get();
    }

    @Test
    public void refusedPushFails() {
        // the stand-in now expects another password than the client sends, so it answers 401
        ingestion.stop();
        environmentVariables.set("XLINSIGHT_API_PASSWORD", "changed");
        ingestion = IngestionStub.start(AgathaConfiguration.getIngestionRestPort(), SEED);
        // The client turns the refused answer into an IllegalStateException.
        Assert.assertThrows(IllegalStateException.class, () -> api.pushUMMessage(push(message())));
    }

    private static BaseCrawlerMessage message() {
        return new BaseCrawlerMessage().setTenantId("default").setPluginId("GithubPlugin");
    }

    /**
     * Wraps one job in a push request addressed to data source ds1 with the same tenant, plugin
     * and network as the seed.
     */
    private static PushCrawlerUMMessagesRequestVM push(BaseCrawlerMessage job) {
        return new PushCrawlerUMMessagesRequestVM().setDataSourceId("ds1").setPluginId("GithubPlugin").setTenantId("default")
                .setNetworkId("default").setMessages(List.of(job));
    }

    /**
     * Acks a single message for the same data source, plugin, tenant and network that the jobs
     * were pulled under.
     */
    private void ack(String messageId) {
        api.ackUmMessages(new AckUmMessagesVM().setDataSourceId("ds1").setPluginId("GithubPlugin").setTenantId("default")
                .setNetworkId("default").setMessageIds(List.of(messageId)));
    }

    /**
     * Builds the data-push body through the shared helper as a COMMIT of ds1. A null data argument
     * makes the push a question about a version only.
     */
    private Map<String, Object> data(String artefactId, String version, Object data) {
        BaseCrawlerMessage job = message().setMetadata(new CrawlerJobMetadata()).setDataSourceDetails(new CrawlerDataSourceDetails().setDataSourceId("ds1").setNetworkId("default"));
        return PushCrawlerUMDataHelper.prepareCrawlerData(job, data, DataSourceTypeEnum.COMMIT, artefactId, version, "default", "GithubPlugin");
    }
}
