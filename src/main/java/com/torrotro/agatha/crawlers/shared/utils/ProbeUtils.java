/*
 * Sends one blocking request through the given client and turns the outcome into a
 * BasicProbeResult, so a probe reports network failures instead of throwing them.
 */
package com.torrotro.agatha.crawlers.shared.utils;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Probes a remote service with one request: any 2xx answer is a success.
 */
public final class ProbeUtils {

    private ProbeUtils() {
    }

    public static BasicProbeResult basicProbe(Request request, OkHttpClient client) {
        // Try-with-resources closes the response whether or not the status is 2xx.
        try (Response response = client.newCall(request).execute()) {
            // A 404 answer, for example, gives success false and result "Status: 404".
            return new BasicProbeResult(response.isSuccessful(), "Status: " + response.code());
        } catch (IOException e) {
            // The result text is the exception's message, which can be null.
            return new BasicProbeResult(false, e.getMessage());
        }
    }

    public static class BasicProbeResult {
        private final boolean success;
        private final String result;

        BasicProbeResult(boolean success, String result) {
            this.success = success;
            this.result = result;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getResult() {
            return result;
        }
    }
}
