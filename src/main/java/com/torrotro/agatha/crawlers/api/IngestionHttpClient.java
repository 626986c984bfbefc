/*
 * Sends requests to the ingestion service through Akka HTTP and adds basic-auth credentials from
 * AgathaConfiguration to each one. All runtime state is static and built once at class load, in
 * declaration order; the materializer, TLS context and pool settings all take the actor system
 * declared first. request reads the whole body and fails on an error status.
 * requestReturnsResponse hands back the raw response, and the sync variants block on these. Pool
 * settings may route through a proxy taken from environment variables.
 */
package com.torrotro.agatha.crawlers.api;

import akka.actor.ActorSystem;
import akka.http.javadsl.ClientTransport;
import akka.http.javadsl.Http;
import akka.http.javadsl.HttpsConnectionContext;
import akka.http.javadsl.model.HttpRequest;
import akka.http.javadsl.model.HttpResponse;
import akka.http.javadsl.model.headers.BasicHttpCredentials;
import akka.http.javadsl.model.headers.HttpCredentials;
import akka.http.javadsl.settings.ConnectionPoolSettings;
import akka.stream.ActorMaterializer;
import akka.stream.Materializer;
import akka.util.ByteString;

import com.typesafe.sslconfig.akka.AkkaSSLConfig;
import com.torrotro.agatha.AgathaConfiguration;

import java.net.InetSocketAddress;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Optional;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IngestionHttpClient {

    private static Logger logger = LoggerFactory.getLogger(IngestionHttpClient.class);

    /**
     * Read when connectionPoolSettings is built at class load; changing them later only affects
     * explicit calls to getConnectionPoolSettings.
     */
    static String HTTP_PROXY_ENV = "http_proxy";
    static String HTTPS_PROXY_ENV = "https_proxy";

    /**
     * Must stay above the fields that use it: static fields initialise in textual order, so moving
     * it below them would hand them null.
     */
    private static ActorSystem actorSystem = ActorSystem.create("httpClientSystem");
    private static Materializer materializer = ActorMaterializer.create(actorSystem);
    private static HttpsConnectionContext httpsConnectionContext = httpsConnectionContext(actorSystem);
    /**
     * Read once at class load, so a username or password changed in configuration afterwards is
     * not picked up.
     */
    private static BasicHttpCredentials httpCredentials = HttpCredentials.createBasicHttpCredentials(
            AgathaConfiguration.getDefaultApiUsername(),
            AgathaConfiguration.getDefaultApiPassword()
    );
    private static ConnectionPoolSettings connectionPoolSettings = getConnectionPoolSettings(actorSystem);

    /**
     * Blocks without a timeout and returns the whole body. An error status arrives as "Execution
     * exception" wrapping an ExecutionException whose cause is the status failure.
     */
    public ByteString syncRequest(HttpRequest httpRequest) {
        try {
            return this.request(httpRequest).toCompletableFuture().get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Execution interrupted", e);
        } catch (ExecutionException e) {
            throw new IllegalStateException("Execution exception", e);
        }
    }

    /**
     * Returns without reading the entity or checking the status, so the caller must do both,
     * including consuming or discarding the entity.
     */
    public HttpResponse syncRequestReturnsResponse(HttpRequest httpRequest) {
        try {
            return this.requestReturnsResponse(httpRequest).toCompletableFuture().get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Execution interrupted", e);
        } catch (ExecutionException e) {
            throw new IllegalStateException("Execution exception", e);
        }
    }

    public CompletionStage<HttpResponse> requestReturnsResponse(final HttpRequest request) {
        return createRequest(request);
    }

    public CompletionStage<ByteString> request(final HttpRequest request) {
        // Folds every chunk into a single ByteString, so the whole body is held in memory. The
        // stage completes only after the body has been fully read, and fails on an error status.
        return createRequest(request).thenCompose(response ->
                response.entity().getDataBytes().runFold(
                        ByteString.empty(), (acc, m) -> acc.concat(m), materializer
                ).thenApply(body -> {
                    // Checked only after the fold, so the body is drained even on failure and then
                    // dropped. 4xx and 5xx count as failure; for example, a 503 ends the stage
                    // with "Response status: 503".
                    if (response.status().isFailure()) {
                        throw new IllegalStateException("Error in ingestion call " + request.getUri() + ". Response status: " + response.status().intValue());
                    }
                    return body;
                })
        );
    }

    /**
     * The TLS context passed here applies to every call, because ingestionUrl always builds https
     * addresses.
     */
    private CompletionStage<HttpResponse> createRequest(HttpRequest request) {
        return Http.get(actorSystem).singleRequest(
                request.addCredentials(httpCredentials),
                httpsConnectionContext, connectionPoolSettings, actorSystem.log()
        );
    }

    // Don't blow if property does not exist
    private static Optional<String> getSafeEnv(String env) {
        // Any exception from System.getenv, such as a SecurityException, becomes an empty value,
        // so a lookup failure means no proxy rather than a failed class load.
        try {

            Optional<String> s = Optional.ofNullable(System.getenv(env));
            if (!s.isPresent()) {
                logger.info("No environment variable [{}] defined", env);
            }
            return s;
        } catch (Exception ex) {
            return Optional.empty();
        }
    }

    static ConnectionPoolSettings getConnectionPoolSettings(ActorSystem actorSystem) {

        Optional<String> proxyConnection = getSafeEnv(HTTP_PROXY_ENV);
        // https_proxy wins when set: with http_proxy=A and https_proxy=B, B is used; with only
        // http_proxy, A is used. A blank value is filtered out just below.
        proxyConnection = getSafeEnv(HTTPS_PROXY_ENV).isPresent() ? getSafeEnv(HTTPS_PROXY_ENV) : proxyConnection;

        return proxyConnection
                .filter(p -> !p.trim().isEmpty())
                .map(httpProxy -> {
                    try {
                        logger.info("HTTP proxy is going to be used = {}", httpProxy.replaceAll("//[^@/]*@", "//***@"));
                        // A value without a scheme makes this throw MalformedURLException. The
                        // catch then returns null, which Optional.map turns into empty, so orElse
                        // falls back to the direct settings after the error is logged.
                        URL url = new URL(httpProxy);
                        // Both branches use an HTTPS proxy transport: one with basic credentials
                        // when the URL's user info parses into a pair, one without.
                        ClientTransport ct = Optional
                                .ofNullable(url.getUserInfo())
                                .filter(userInfo -> !userInfo.isEmpty())
                                .flatMap(IngestionHttpClient::extractCredentials)
                                .map(cr -> ClientTransport.httpsProxy(
                                        InetSocketAddress.createUnresolved(url.getHost(), url.getPort()), cr))
                                .orElse(ClientTransport.httpsProxy(
                                        InetSocketAddress.createUnresolved(url.getHost(), url.getPort())));

                        return ConnectionPoolSettings
                                .create(actorSystem)
                                .withMaxOpenRequests(64)
                                .withMaxConnections(64)
                                .withTransport(ct);
                    } catch (Exception e) {
                        logger.error("Proxy syntax error format should be like 'http(s)://example.com:3128' message: {}", e.getMessage());
                        return null;
                    }
                })
                .orElse(ConnectionPoolSettings
                        .create(actorSystem)
                        .withMaxOpenRequests(64)
                        .withMaxConnections(64));
    }

    /**
     * Needs exactly one colon. "user:pw" gives credentials, while "user", "user:" (split drops the
     * trailing empty part) and "a:b:c" all give empty, so the proxy is used without auth.
     */
    private static Optional<HttpCredentials> extractCredentials(String userInfo) {
        String[] split = userInfo.split(":");
        if (split.length == 2) {
            logger.info("Basic auth for the HTTP(s) proxy, username = {}, password = ***", split[0]);
            return Optional.of(HttpCredentials.createBasicHttpCredentials(split[0], split[1]));
        }
        return Optional.empty();
    }

    /**
     * Runs during static initialisation, so if TLSv1.2 is unavailable the IllegalStateException
     * fails class loading. init with null managers uses the platform's default key and trust
     * managers.
     */
    private static HttpsConnectionContext httpsConnectionContext(ActorSystem system) {
        SSLContext context;
        try {
            context = SSLContext.getInstance("TLSv1.2");
            context.init(null, null, new SecureRandom());
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
        AkkaSSLConfig defaultSSLConfig = AkkaSSLConfig.get(system);
        return HttpsConnectionContext.https(
                context,
                Optional.of(defaultSSLConfig),
                Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
    }

    public static String ingestionUrl(String url) {
        return "https://" + AgathaConfiguration.getIngestionRestHost() + ":" +
                AgathaConfiguration.getIngestionRestPort() + url;
    }

    /**
     * Terminates the one static actor system used by all instances without waiting for it to
     * finish; nothing in this class creates a new one afterwards.
     */
    public static void shutdown() {
        if (actorSystem != null) {
            actorSystem.terminate();
        }
    }
}
