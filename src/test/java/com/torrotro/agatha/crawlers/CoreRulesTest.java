/*
 * Checks shared crawler rules without a real ingestion service: plugin fields surviving a pull and
 * re-typing, the data push payload, a streamed body that splices a reader into JSON, credential
 * rotation with a blocked-credentials cache, and HTTP calls against a local server. PluginMessage
 * plays a plugin's job subclass and TestCrawler a minimal rate-limited crawler that does no
 * crawling. Each test builds its own objects; only the mapper is shared.
 */
package com.torrotro.agatha.crawlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.sun.net.httpserver.HttpServer;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.messages.CrawlerJobResult;
import com.torrotro.agatha.crawlers.messages.CrawlerJobWrapper;
import com.torrotro.agatha.crawlers.shared.transform.UMWrappedEntity;
import com.torrotro.impact.api.BaseCrawlerMessage;
import com.torrotro.impact.api.CrawlerCredentialsDTO.CredentialsWrapper;
import com.torrotro.impact.api.CrawlerDataSourceDetails;
import com.torrotro.impact.api.CrawlerJobMetadata;
import com.torrotro.impact.api.DataSourceTypeEnum;
import com.torrotro.impact.api.ProbeResultMetadataVM;
import com.torrotro.impact.api.PushCrawlerUMDataHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import okhttp3.Request;

import org.junit.Assert;
import org.junit.Test;

public class CoreRulesTest {

    /**
     * Default ObjectMapper settings, used by every test that writes or reads JSON.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * A job subclass with one plugin field; baseUrl is unknown to the base class, so after a pull
     * it sits among the other properties until convertValue binds it here.
     */
    public static class PluginMessage extends BaseCrawlerMessage<PluginMessage> {
        private String baseUrl;

        public String getBaseUrl() {
            return baseUrl;
        }

        public PluginMessage setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }
    }

    /**
     * Implements only what the rate-limited crawler requires, with no rate-limit wait and no
     * crawling or probing, so the tests exercise the inherited credential and HTTP code alone.
     */
    private static class TestCrawler extends AbstractHttpCrawlerRateLimited {
        /**
         * Unbounded Guava cache with no expiry, so an entry a test puts stays until removed.
         */
        private final Cache<CredentialsWrapper, Boolean> blocked = CacheBuilder.newBuilder().build();

        TestCrawler(AuthenticationTypes type) {
            // The third argument is a lambda that returns null for any mapper it gets.
            super("TestPlugin", type, mapper -> null);
        }

        public long waitDurationForRateLimit() {
            return 0;
        }

        public Cache<CredentialsWrapper, Boolean> getBlockedCredentials() {
            return blocked;
        }

        protected CrawlerJobResult crawlItem(CrawlerJobWrapper crawlerJob) {
            return null;
        }

        protected ProbeResultMetadataVM probe(CrawlerJobWrapper crawlerJob) {
            return null;
        }
    }

    @Test
    public void pluginFieldsSurvivePullAndRetyping() throws Exception {
        PluginMessage pushed = new PluginMessage().setBaseUrl("http://x/2.0").setDataKey("pluginmessage");
        // Writes the subclass and reads it back as the base class, as a pull would; baseUrl lands
        // among the other properties.
        BaseCrawlerMessage pulled = mapper.readValue(mapper.writeValueAsString(pushed), BaseCrawlerMessage.class);
        // convertValue serializes the base object, with the other properties flattened to the top
        // level, and reads the result as PluginMessage, so baseUrl binds to its field.
        PluginMessage typed = mapper.convertValue(pulled, PluginMessage.class);
        Assert.assertEquals("http://x/2.0", typed.getBaseUrl());
        Assert.assertEquals("pluginmessage", typed.getDataKey());
        // Empty because baseUrl now matches a declared field and the any-setter is not called for
        // it.
        Assert.assertTrue(typed.getOtherProperties().isEmpty());
    }

    @Test
    public void dataPushCarriesWrappedRecordAndCoordinates() throws Exception {
        PluginMessage message = new PluginMessage()
                .setDataSourceDetails(new CrawlerDataSourceDetails().setDataSourceId("ds1").setNetworkId("n1"))
                .setMetadata(new CrawlerJobMetadata().setIncremental(true).setRunTimestamp(7));
        UMWrappedEntity<String> record = new UMWrappedEntity<>("p", "1", "COMMIT", "2", "sha", DataSourceTypeEnum.COMMIT).wrap();
        Map<String, Object> payload = PushCrawlerUMDataHelper.prepareCrawlerData(message, record.getWrappedData(),
                DataSourceTypeEnum.COMMIT, "a1", "v1", "t1", "p");
        // The record is written inside the payload, so it must leave the generator open.
        Map<?, ?> json = mapper.readValue(mapper.writeValueAsString(payload), Map.class);
        // Checks the coordinates in one list; runTimestamp 7 comes back as Integer 7, because
        // Jackson reads a small JSON number into a raw Map as an Integer.
        Assert.assertEquals(Arrays.asList("ds1", "n1", "COMMIT", "a1", "v1", true, 7), Arrays.asList(json.get("dataSourceId"),
                json.get("networkId"), json.get("dataSourceType"), json.get("artefactId"), json.get("version"), json.get("incremental"), json.get("runTimestamp")));
        // Expects the wrapped record under data as data.p.1.COMMIT.2, holding the single-element
        // list [sha].
        Assert.assertEquals(Collections.singletonList("sha"), ((Map<?, ?>) ((Map<?, ?>) json.get("data")).get("p.1")).get("COMMIT.2"));
    }

    @Test
    public void streamedPushEmbedsReaderAsJsonString() throws Exception {
        // The template's placeholder is replaced by the reader's text, which holds quotes, a
        // newline and a non-ASCII character, so both JSON escaping and UTF-8 encoding are
        // exercised.
        InputStream in = new CrawlerInputStream("{\"data\":\"@~DATA_STREAM~@\",\"v\":1}", new StringReader("line \"1\"\nÿ"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads one byte at a time until -1; multi-byte characters are decoded only when the whole
        // output is turned back into a string.
        for (int b = in.read(); b >= 0; b = in.read()) {
            out.write(b);
        }
        Map<?, ?> json = mapper.readValue(out.toString(StandardCharsets.UTF_8.name()), Map.class);
        // The decoded value equals the reader's text, so it was escaped as a JSON string rather
        // than pasted raw.
        Assert.assertEquals("line \"1\"\nÿ", json.get("data"));
        // Content after the placeholder survives the splice.
        Assert.assertEquals(1, json.get("v"));
    }

    @Test
    public void credentialsRotateAndBlockedOnesAreSkipped() {
        TestCrawler crawler = new TestCrawler(AbstractHttpCrawler.AuthenticationTypes.AUTH_USERNAME_PASSWORD);
        List<CredentialsWrapper> credentials = Arrays.asList(new CredentialsWrapper("a", "1"), new CredentialsWrapper("b", "2"));
        StringBuilder used = new StringBuilder();
        // Three switches over two credentials give a, b, a: rotation wraps back to the first after
        // the last.
        for (int i = 0; i < 3; i++) {
            crawler.switchCredentials(credentials);
            used.append(crawler.getUsername());
        }
        Assert.assertEquals("aba", used.toString());
        // A freshly pulled, equal credential counts as the blocked one.
        crawler.getBlockedCredentials().put(new CredentialsWrapper("a", "1"), true);
        // With a blocked, the available stream is expected to hold only b.
        Assert.assertEquals(Collections.singletonList("b"), crawler.getAvailableCredentialsStream(credentials)
                .map(CredentialsWrapper::getUsername).collect(Collectors.toList()));
    }

    @Test
    public void httpCallsSendCredentialsAndFailOnErrorStatus() throws Exception {
        // Port 0 lets the system pick a free port, read back from the server address below.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Echoes the Authorization header as the body; String.valueOf turns a missing header
            // into the text null.
            byte[] body = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).getBytes(StandardCharsets.UTF_8);
            // The path /limited answers 403 and any other path 200, each with the echoed header as
            // body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/limited") ? 403 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://localhost:" + server.getAddress().getPort();
            TestCrawler crawler = new TestCrawler(AbstractHttpCrawler.AuthenticationTypes.AUTH_TOKEN);
            crawler.setCredentials("user", "t0k");
            crawler.initOrUpdateClient();
            // With token authentication the header is expected as token, a space and the secret,
            // here token t0k.
            Assert.assertEquals("token t0k", crawler.getResponseBody(new Request.Builder().url(base + "/ok").build()));
            try {
                crawler.getResponseBody(new Request.Builder().url(base + "/limited").build());
                Assert.fail();
            } catch (CrawlerWorkException e) {
                // The message must start with Error in HTTP call and end with Response status:
                // 403; it is also passed as the failure text.
                Assert.assertTrue(e.getMessage(), e.getMessage().matches("(Error in HTTP call )(.)*(Response status: 403)"));
            }
            // Both calls count, the failed 403 one included, so requests is 2.
            Assert.assertEquals(2, crawler.getPerformanceStats().getRequests());
        } finally {
            // Stops the server at once, even when an assertion above fails.
            server.stop(0);
        }
    }
}
