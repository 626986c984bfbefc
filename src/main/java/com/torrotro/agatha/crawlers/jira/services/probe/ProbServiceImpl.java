/*
 * Probes a Jira endpoint and reports whether it returns at least one issue, as a
 * ProbeResultMetadataVM. probeOnIssue labels the result with endpoint and username, then
 * response() sends a GET built by request() to the probe URL. A 2xx reply goes to hasIssues, which
 * parses the body and sets success. An IOException from the call or the parse is wrapped in
 * CrawlerWorkException, and probeOnIssue turns it into a failure reason. The fields are set once
 * in the constructor and only read afterwards.
 */
package com.torrotro.agatha.crawlers.jira.services.probe;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.jira.components.helpers.JiraUrlHelper;
import com.torrotro.agatha.crawlers.jira.models.dtos.IssuesResponse;
import com.torrotro.impact.api.ProbeResultMetadataVM;

import java.io.IOException;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProbServiceImpl implements ProbeService {
    /**
     * Used both as the label in the result and as the base for the probe URL.
     */
    private final URL endpoint;
    /**
     * Appears only in the result and in log messages here; the request itself does not use it.
     */
    private final String username;
    private final ObjectMapper mapper;
    private final OkHttpClient client;

    private static final Logger logger = LoggerFactory.getLogger(ProbServiceImpl.class);

    public ProbServiceImpl(URL endpoint, String username, ObjectMapper mapper, OkHttpClient client) {
        this.endpoint = endpoint;
        this.username = username;
        this.mapper = mapper;
        this.client = client;
    }

    /**
     * Never throws on HTTP or parse failures. They are returned as success=false with a reason:
     * the status code, or the exception message.
     */
    @Override
    public ProbeResultMetadataVM probeOnIssue() {
        ProbeResultMetadataVM resultBuilder = new ProbeResultMetadataVM()
                .setEndpoint(endpoint.toString()).setUsername(username);
        // Try-with-resources closes the response once hasIssues has read the body, or after it
        // throws, so the connection is released on every path.
        try (Response response = response()) {
            // isSuccessful covers codes 200 to 299, so a 401 reply gives the reason "Status: 401".
            if (response.isSuccessful()) {
                return hasIssues(response, resultBuilder);
            } else {
                logger.warn("Jira probe was not successful for user/org: {}", username);
                return resultBuilder.setSuccess(false).setReason("Status: " + response.code());
            }
        } catch (CrawlerWorkException e) {
            return resultBuilder.setSuccess(false).setReason(e.getMessage());
        }
    }

    private ProbeResultMetadataVM hasIssues(Response response, ProbeResultMetadataVM resultBuilder) throws CrawlerWorkException {
        try {
            // The body is read as one string and can be read only once, so it is parsed here and
            // not read again.
            IssuesResponse issuesResponse = mapper.readValue(response.body().string(), IssuesResponse.class);
            // A null or empty value list counts as a failed probe. Success needs at least one
            // issue.
            boolean containsIssues = issuesResponse.getValues() != null && !issuesResponse.getValues().isEmpty();
            if (containsIssues) {
                logger.info("Probe success! Got single ticket: {}", issuesResponse.getValues().get(0).getId());
                resultBuilder.setSuccess(true);
                return resultBuilder;
            } else {
                logger.warn("Can connect to Jira but got no tickets, which is unexpected");
                resultBuilder.setSuccess(false).setReason("Got no tickets from Jira");
                return resultBuilder;
            }
        } catch (IOException e) {
            throw new CrawlerWorkException(e);
        }
    }

    private Response response() throws CrawlerWorkException {
        try {
            // IOException from the call is wrapped, then caught in probeOnIssue and reported as a
            // failed probe.
            return client.newCall(request()).execute();
        } catch (IOException e) {
            throw new CrawlerWorkException(e);
        }
    }

    private Request request() throws CrawlerWorkException {
        return new Request.Builder().url(JiraUrlHelper.probeUrl(endpoint)).build();
    }
}
