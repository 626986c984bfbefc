/*
 * Builds Jira REST URLs. The configured endpoint is cut down to its scheme, host, explicit port
 * and path, then extended with rest/api/latest and a resource such as search or field. Issue
 * searches add paging parameters and a JQL filter on update age, with an optional upper bound on
 * update time.
 */
package com.torrotro.agatha.crawlers.jira.components.helpers;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;

import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.HttpUrl;

public class JiraUrlHelper {
    private JiraUrlHelper() {
    }

    public static URL probeUrl(URL endpoint) throws CrawlerWorkException {
        return base(endpoint.toString())
                .addPathSegment("search")
                .addQueryParameter("maxResults", "1")
                .build()
                .url();
    }

    public static URL issuesURL(URL endpoint, int yearsBack, int maxResults, int startAt, String updatedGreaterThan) throws CrawlerWorkException {
        URL url = base(endpoint.toString())
                .addPathSegment("search")
                .addQueryParameter("fields", "updated")
                .addQueryParameter("maxResults", Integer.toString(maxResults))
                .addQueryParameter("startAt", Integer.toString(startAt))
                .build()
                .url();

        // The JQL is appended as raw text after the other query parameters, and the whole string
        // is parsed again; HttpUrl.parse percent-encodes characters such as spaces and quotes in
        // the query.
        return HttpUrl.parse(url + String.format("&jql=%s", makeJql(yearsBack, updatedGreaterThan))).url();
    }

    /**
     * Uses the given full URL as it is, without the rest/api/latest base, and asks for versioned
     * field representations and the changelog.
     */
    public static URL issueURL(String endPoint) {
        return HttpUrl.parse(endPoint).newBuilder()
                .addQueryParameter("expand", "versionedRepresentations,changelog")
                .build()
                .url();
    }

    public static URL fieldURL(URL endpoint) throws CrawlerWorkException {
        return base(endpoint.toString())
                .addPathSegment("field")
                .build()
                .url();
    }

    private static String yearsBack(int yearsBack) {
        // Each year counts as 52 weeks, so 2 years becomes -104w.
        int weeks = yearsBack * 52;
        return String.format("updatedDate >= -%dw ORDER BY updated", weeks);
    }

    private static URL getURL(String endPoint) throws CrawlerWorkException {
        try {
            return new URL(endPoint);
        } catch (MalformedURLException e) {
            throw new CrawlerWorkException(e);
        }
    }

    private static HttpUrl.Builder base(String endPoint) throws CrawlerWorkException {
        // Null or empty endpoints are rejected before parsing; malformed ones fail in getURL.
        if (endPoint == null || endPoint.isEmpty())
            throw new CrawlerWorkException("Base URL can not be empty or null.");

        URL baseURL = getURL(endPoint);
        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme(baseURL.getProtocol())
                .host(baseURL.getHost());

        String path = baseURL.getPath();
        // Splits the path into its non-empty segments. For path /jira/, the first pass finds an
        // empty segment and drops the leading slash. The second pass adds jira and leaves an empty
        // remainder.
        while (path.contains("/")) {
            String segment = path.substring(0, path.indexOf('/'));
            if (!segment.isEmpty()) {
                builder.addPathSegment(segment);
            }
            path = path.substring(segment.length() + 1, path.length());
        }

        if (!path.isEmpty()) builder.addPathSegment(path);

        builder.addPathSegment("rest")
                .addPathSegment("api")
                .addPathSegment("latest");

        // URL reports -1 when no port was written, and HttpUrl then keeps the scheme's default
        // port.
        if (baseURL.getPort() != -1) {
            builder.port(baseURL.getPort());
        }
        return builder;
    }

    private static String makeJql(int yearsToCrawl, String updatedGreaterThan) {
        StringBuilder jql = new StringBuilder();
        // A non-empty updatedGreaterThan becomes an upper bound. With value X and 2 years, the JQL
        // reads (updated < "X") AND updatedDate >= -104w ORDER BY updated; without a value, only
        // the age clause remains.
        String condition = updatedGreaterThan == null || updatedGreaterThan.isEmpty() ? "" : "(updated < \"" + updatedGreaterThan + "\")";

        jql.append(condition);
        if (!condition.isEmpty())
            jql.append(" AND ");
        jql.append(yearsBack(yearsToCrawl));
        return jql.toString();
    }
}
