/*
 * Builds the Bitbucket 2.0 REST URLs the crawler calls, mostly with OkHttp's HttpUrl builder so
 * path segments and query values are encoded. Team URLs are rebuilt from the endpoint's scheme,
 * host and port, so any path in the configured endpoint is dropped. The other helpers add paging,
 * date filters or a field selection to URLs that are already complete.
 */
package com.torrotro.agatha.crawlers.bitbucket;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.HttpUrl;

public class BitbucketUrlHelper {

    private static final String API_VERSION = "2.0";
    private static final String AUTHORIZED_TEAMS = "/" + API_VERSION + "/teams?role=member&pagelen=1";
    private static final String COMMITS_SUFFIX = "?fields=values.hash,values.links.self.href,values.date";

    public static URL probeUrl(final URL endPoint) throws MalformedURLException {
        // AUTHORIZED_TEAMS starts with a slash, so it replaces any path on the endpoint and keeps
        // only scheme, host and port.
        return new URL(endPoint, AUTHORIZED_TEAMS);
    }

    private static URL getURL(String endPoint) throws CrawlerWorkException {
        try {
            return new URL(endPoint);
        } catch (MalformedURLException e) {
            throw new CrawlerWorkException(e);
        }
    }

    private static HttpUrl.Builder baseUrlBuilder(String endPoint) throws CrawlerWorkException {
        if (endPoint == null || endPoint.isEmpty())
            throw new CrawlerWorkException("Base URL can not be empty or null.");
        final URL baseURL = getURL(endPoint);
        // Only scheme and host are taken from the parsed URL, so its path and query are discarded.
        HttpUrl.Builder builder = new HttpUrl.Builder().scheme(baseURL.getProtocol()).host(baseURL.getHost());

        // URL.getPort returns -1 when no port is written, and then HttpUrl uses the default port
        // for the scheme.
        if (baseURL.getPort() != -1)
            builder.port(baseURL.getPort());
        return builder;
    }

    private static HttpUrl.Builder basePathBuilder(String endPoint, String... pathSegments) throws CrawlerWorkException {
        final HttpUrl.Builder builder = baseUrlBuilder(endPoint);
        for (String path : pathSegments) {
            builder.addPathSegment(path);
        }
        return builder;
    }

    public static URL teamUrl(final String endPoint, final int pagelen) throws CrawlerWorkException {
        final HttpUrl.Builder builder = basePathBuilder(endPoint, API_VERSION, "teams");
        // With pagelen 50 the result is the endpoint host with path /2.0/teams and query
        // pagelen=50&role=member.
        return builder.addQueryParameter("pagelen", pagelen + "").addQueryParameter("role", "member").build().url();
    }

    public static URL prDataURL(final String url, final int pageLen) {
        return HttpUrl.parse(url).newBuilder().addQueryParameter("pagelen", Integer.toString(pageLen)).build().url();
    }

    private static HttpUrl.Builder filterByDate(String url, Date date) {
        // The day is formatted in the JVM default time zone, not UTC. It is sent as the q
        // parameter, which the builder encodes.
        String query = String.format("updated_on>%s", new SimpleDateFormat("yyyy-MM-dd").format(date));
        return HttpUrl.parse(url).newBuilder().addQueryParameter("q", query);
    }

    public static String allPRsUrl(String url, final Date date) {
        return filterByDate(url, date).addQueryParameter("state", "all").build().url().toString();
    }

    public static URL  entitiesUrl(final String endPoint, final int pagelen) {
        return HttpUrl.parse(endPoint).newBuilder()
                .addQueryParameter("pagelen", Integer.toString(pagelen))
                .build().url();
    }

    public static URL commitsUrl(final String endPoint) {
        // The suffix opens its own query with '?', so endPoint is expected to carry no query
        // string.
        return HttpUrl.parse(endPoint + COMMITS_SUFFIX).url();
    }

}
