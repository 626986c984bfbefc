/*
 * Checks that a Travis endpoint answers by sending one GET request to a probe URL derived from it,
 * with the Travis API version header set. The outcome goes into a single result object that the
 * constructor creates with the endpoint and username. Each probe call sets that object's success
 * flag and reason and returns it. A non-2xx status, an I/O failure or a failure to build the URL
 * each yield success false instead of an exception.
 */
package com.torrotro.agatha.crawlers.travis.services.probe;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.travis.TravisURLHelper;
import com.torrotro.agatha.crawlers.travis.components.TravisConstants;
import com.torrotro.impact.api.ProbeResultMetadataVM;

import java.io.IOException;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ProbeServiceImpl implements ProbeService {

    private final URL endpoint;
    private final OkHttpClient client;
    /**
     * Built once per instance, then mutated and returned by every probe call; a success clears
     * the reason of an earlier failure.
     */
    private final ProbeResultMetadataVM result;
    public ProbeServiceImpl(URL endpoint, OkHttpClient client, String username) {
        this.endpoint = endpoint;
        this.client = client;
        this.result = new ProbeResultMetadataVM().setEndpoint(endpoint.toString())
            .setUsername(username);
    }

    @Override
    public ProbeResultMetadataVM probe() {
        // Try-with-resources closes the OkHttp response on every path, including non-success
        // statuses, which releases its connection.
        try (Response response = response(request())) {
            if (response.isSuccessful()) {
                return result.setSuccess(true).setReason(null);
            } else {
                // For example, a 404 reply gives the reason "Status: 404".
                return result.setSuccess(false).setReason("Status: " + response.code());
            }
        } catch (IOException e) {
            return result.setSuccess(false).setReason(e.getMessage());
        } catch (CrawlerWorkException e) {
            // Thrown from request() when the probe URL cannot be built from the endpoint.
            return result.setSuccess(false).setReason(e.getMessage());
        }
    }

    private Request request() throws CrawlerWorkException {
        return new Request.Builder()
            .url(TravisURLHelper.probeUrl(endpoint))
            .addHeader("Travis-API-Version", TravisConstants.TRAVIS_API_VERSION)
            .build();
    }

    private Response response(Request request) throws IOException {
        return client.newCall(request).execute();
    }
}
