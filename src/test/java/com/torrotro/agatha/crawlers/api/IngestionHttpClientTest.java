/*
 * Checks that the static connection-pool settings builder returns non-null settings for each of
 * four proxy environment values: a bare word, host:port, an http URL and unset. A JUnit rule
 * changes the environment and puts it back after the test, and the actor system made inside the
 * test is terminated afterwards.
 */
package com.torrotro.agatha.crawlers.api;

import akka.actor.ActorSystem;
import akka.http.javadsl.settings.ConnectionPoolSettings;

import java.util.Optional;

import org.junit.After;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.contrib.java.lang.system.EnvironmentVariables;

public class IngestionHttpClientTest {

    /**
     * Restores every variable changed here once the test ends, so no proxy value leaks into other
     * tests.
     */
    @Rule
    public final EnvironmentVariables environmentVariables = new EnvironmentVariables();

    private ActorSystem actorSystem;

    @After
    public void terminateActorSystem() {
        // Shuts down the actor system the test creates so its threads do not outlive the test.
        actorSystem.terminate();
    }

    @Test
    public void testGetConnectionPool() {
        environmentVariables.set("XLINSIGHT_API_PASSWORD", "admin");
        actorSystem = ActorSystem.create("httpClientSystem");

        environmentVariables.set(IngestionHttpClient.HTTP_PROXY_ENV, "value");
        // Wrapping in ofNullable makes the isPresent assertion a non-null check.
        final Optional<ConnectionPoolSettings> settingsForValue = Optional.ofNullable(IngestionHttpClient.getConnectionPoolSettings(actorSystem));
        Assert.assertTrue(settingsForValue.isPresent());

        environmentVariables.set(IngestionHttpClient.HTTP_PROXY_ENV, "localhost:80");
        final Optional<ConnectionPoolSettings> settingsForHostPort = Optional.ofNullable(IngestionHttpClient.getConnectionPoolSettings(actorSystem));
        Assert.assertTrue(settingsForHostPort.isPresent());

        environmentVariables.set(IngestionHttpClient.HTTP_PROXY_ENV, "http://localhost:80");
        final Optional<ConnectionPoolSettings> settingsForHttpUrl = Optional.ofNullable(IngestionHttpClient.getConnectionPoolSettings(actorSystem));
        Assert.assertTrue(settingsForHttpUrl.isPresent());

        // Passing null removes the variable, which covers the case with no proxy configured.
        environmentVariables.set(IngestionHttpClient.HTTP_PROXY_ENV, null);
        final Optional<ConnectionPoolSettings> settingsForNoProxy = Optional.ofNullable(IngestionHttpClient.getConnectionPoolSettings(actorSystem));
        Assert.assertTrue(settingsForNoProxy.isPresent());
    }

}
