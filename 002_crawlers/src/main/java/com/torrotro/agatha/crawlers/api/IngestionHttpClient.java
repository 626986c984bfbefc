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

import java.net.URL;
import java.security.SecureRandom;
import java.util.Optional;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static akka.http.javadsl.ClientTransport.httpsProxy;
import static java.net.InetSocketAddress.createUnresolved;
import static java.util.Optional.ofNullable;

/**
 * Akka HTTP client for the ingestion service. All state is static, so every instance uses one
 * actor system, one pool configuration and one set of credentials.
 */
public class IngestionHttpClient {

    private static Logger logger = LoggerFactory.getLogger(IngestionHttpClient.class);
    static String HTTP_PROXY_ENV = "http_proxy";
    static String HTTPS_PROXY_ENV = "https_proxy";
    /**
     * Static fields initialize in source order. The actor system must come before the fields built
     * from it, and the logger before the pool settings, whose setup logs.
     */
    private static ActorSystem actorSystem = ActorSystem.create("httpClientSystem");
    private static Materializer materializer = ActorMaterializer.create(actorSystem);
    private static HttpsConnectionContext httpsConnectionContext = httpsConnectionContext(actorSystem);
    private static BasicHttpCredentials httpCredentials = HttpCredentials.createBasicHttpCredentials(
        AgathaConfiguration.getDefaultApiUsername(), AgathaConfiguration.getDefaultApiPassword());
    private static ConnectionPoolSettings connectionPoolSettings = getConnectionPoolSettings(actorSystem);

    /**
     * Blocks the calling thread. The interrupt flag is restored before rethrowing so callers
     * further up still see the interrupt.
     */
    public ByteString syncRequest(HttpRequest httpRequest) {
        try {
            return request(httpRequest).toCompletableFuture().get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Execution interrupted", e);
        } catch (ExecutionException e) {
            throw new IllegalStateException("Execution exception", e);
        }
    }

    public HttpResponse syncRequestReturnsResponse(HttpRequest httpRequest) {
        try {
            return requestReturnsResponse(httpRequest).toCompletableFuture().get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Execution interrupted", e);
        } catch (ExecutionException e) {
            throw new IllegalStateException("Execution exception", e);
        }
    }


    /**
     * The entity is not consumed here. The caller owns it and must read or discard it, or the
     * pooled connection stays occupied.
     */
    public CompletionStage<HttpResponse> requestReturnsResponse(HttpRequest request) {
        return createRequest(request);
    }

    /**
     * Buffers the whole response body in memory, whatever the status code.
     */
    public CompletionStage<ByteString> request(HttpRequest request) {
        return createRequest(request).thenCompose(
            response -> response.entity().getDataBytes().runFold(ByteString.empty(), ByteString::concat, materializer)
        );
    }

    private CompletionStage<HttpResponse> createRequest(HttpRequest request) {
        // The default API basic credentials are added to every request.
        return Http.get(actorSystem).singleRequest(
            request.addCredentials(httpCredentials),
            httpsConnectionContext,
            connectionPoolSettings,
            actorSystem.log()
        );
    }

    /**
     * A SecurityException from getenv is treated like an unset variable, without logging.
     */
    private static Optional<String> getSafeEnv(String env) {
        try {
            Optional<String> value = ofNullable(System.getenv(env));
            if (!value.isPresent()) {
                logger.info("No environment variable [{}] defined", env);
            }
            return value;
        } catch (Exception ex) {
            return Optional.empty();
        }
    }


    static ConnectionPoolSettings getConnectionPoolSettings(ActorSystem actorSystem) {

        Optional<String> proxyConnection = getSafeEnv(HTTP_PROXY_ENV);
        // https_proxy wins whenever it is defined, even when blank. A blank value is then dropped
        // below, and no proxy is used.
        proxyConnection = getSafeEnv(HTTPS_PROXY_ENV).isPresent() ? getSafeEnv(HTTPS_PROXY_ENV) : proxyConnection;

        return proxyConnection.filter(p -> !p.trim().isEmpty()).map(httpProxy -> {
            URL url;
            try {
                logger.info("HTTP proxy is going to be used = {}", httpProxy);
                url = new URL(httpProxy);
                ClientTransport ct = ofNullable(url.getUserInfo()).filter(s -> !s.isEmpty()).flatMap(IngestionHttpClient::extractCredentials).map(cr -> httpsProxy(
                    createUnresolved(url.getHost(), url.getPort()), cr)).orElse(
                    httpsProxy(
                        createUnresolved(url.getHost(), url.getPort())
                    )
                );
                // Akka requires the max open requests setting to be a power of two.
                return ConnectionPoolSettings.create(actorSystem).withMaxOpenRequests(64).withMaxConnections(64).withTransport(ct);

            } catch (Exception e) {
                logger.error("Proxy syntax error format should be like 'http(s)://example.com:3128' message: {}", e.getMessage());
                // Returning null from map yields an empty Optional, so a malformed proxy URL falls
                // back to the default pool without a proxy.
                return null;
            }
        }).orElse(ConnectionPoolSettings.create(actorSystem).withMaxOpenRequests(64).withMaxConnections(64));
    }

    private static Optional<HttpCredentials> extractCredentials(String credentials) {
        // Exactly user:password is needed. "user" alone, "user:" or a password containing ':'
        // yields no credentials, and the proxy is then used without auth.
        String[] split = credentials.split(":");
        if (split.length == 2) {
            logger.info("Basic auth for the HTTP(s) proxy, username = {}, password = ***", split[0]);
            return Optional.of(HttpCredentials.createBasicHttpCredentials(
                split[0], split[1]
            ));
        } else {
            return Optional.empty();
        }
    }

    private static HttpsConnectionContext httpsConnectionContext(ActorSystem system) {
        final SSLContext context;
        try {
            // Only TLS 1.2 is offered. A failure here happens during static initialization and
            // leaves the class unusable.
            context = SSLContext.getInstance("TLSv1.2");
            // default trust managers: server certificates are validated against the JVM trust store
            context.init(null, null, new SecureRandom());
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }

        final AkkaSSLConfig defaultSSLConfig = AkkaSSLConfig.get(system);
        final HttpsConnectionContext httpsConnectionContext = HttpsConnectionContext.https(context, Optional.of(defaultSSLConfig), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
        return httpsConnectionContext;
    }


    public static String ingestionUrl(String url) {
        return "https://" +
            AgathaConfiguration.getIngestionRestHost() + ":" + AgathaConfiguration.getIngestionRestPort() + url;
    }


    /**
     * Termination cannot be undone. Because the system is static, requests from every instance
     * fail afterwards.
     */
    public static void shutdown() {
        if (actorSystem != null) actorSystem.terminate();
    }

}
