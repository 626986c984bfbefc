package com.torrotro.agatha.crawlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.agatha.crawlers.api.IngestionApi;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.impact.api.BaseCrawlerMessage;
import com.torrotro.impact.api.PerformaceStats;

import java.io.IOException;
import java.io.Reader;
import java.util.function.Function;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Crawler of a remote HTTP service: every request of its OkHttp client carries the job's current
 * credentials, and the client's request counts go out with each ack.
 */
public abstract class AbstractHttpCrawler extends AbstractCrawler<OkHttpClient, BaseCrawlerMessage, Response> {

    public enum AuthenticationTypes {
        AUTH_USERNAME_PASSWORD, AUTH_TOKEN
    }

    private final AuthenticationTypes authenticationType;
    private final StatsInterceptor statsInterceptor = new StatsInterceptor();

    protected AbstractHttpCrawler(String pluginId, AuthenticationTypes authenticationType) {
        super(pluginId);
        this.authenticationType = authenticationType;
    }

    protected AbstractHttpCrawler(String pluginId, AuthenticationTypes authenticationType, Function<ObjectMapper, IngestionApi> ingestionApiProvider) {
        super(pluginId, ingestionApiProvider);
        this.authenticationType = authenticationType;
    }

    /**
     * Builds the client for the credentials just switched to; the Authorization header is sent
     * with every request, not only after a 401.
     */
    @Override
    public void initOrUpdateClient() {
        String authorization = authenticationType == AuthenticationTypes.AUTH_TOKEN
                ? "token " + passwordOrToken
                : Credentials.basic(username, passwordOrToken);
        client = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder().header("Authorization", authorization).build()))
                .addInterceptor(statsInterceptor)
                .build();
    }

    @Override
    protected PerformaceStats getPerformanceStats() {
        return new PerformaceStats()
                .setRequests(statsInterceptor.getAndResetRequests())
                .setTimeSpent(statsInterceptor.getAndResetTimeSpent());
    }

    public String getResponseBody(Request request) throws CrawlerWorkException {
        return getResponseAsEntity(request).asString();
    }

    public ResponseEntity getResponseAsEntity(Request request) throws CrawlerWorkException {
        try (Response response = execute(request)) {
            return new ResponseEntity(response.body().string(), response.headers());
        } catch (IOException e) {
            throw new CrawlerWorkException(e);
        }
    }

    /**
     * The caller reads and closes the returned reader, which closes the response.
     */
    public Reader getResponseBodyAsStream(Request request) throws CrawlerWorkException {
        return execute(request).body().charStream();
    }

    // The error message stays on one line and ends with the status: the rate-limited plugins
    // match it against "Error in HTTP call .* Response status: <code>".
    private Response execute(Request request) throws CrawlerWorkException {
        Response response;
        try {
            response = client.newCall(request).execute();
        } catch (IOException e) {
            throw new CrawlerWorkException(e);
        }
        if (!response.isSuccessful()) {
            response.close();
            throw new CrawlerWorkException("Error in HTTP call " + request.method() + " " + request.url() + ". Response status: " + response.code());
        }
        return response;
    }
}
