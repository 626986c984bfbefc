/*
 * Builds java.net.URL values for Bitbucket Server REST API 1.0 calls from a configured endpoint
 * string. Each public method reduces the endpoint to scheme, host and optional port. It then
 * appends rest/api/1.0 and its resource path segments, and for listing calls it adds limit and
 * start paging parameters. Any path on the endpoint itself is dropped, and a malformed endpoint
 * surfaces as CrawlerWorkException. A few methods append extra query parameters after the paging
 * ones.
 */
package com.torrotro.agatha.crawlers.bitbucketserver;

import com.google.common.collect.ImmutableMap;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import okhttp3.HttpUrl;

/**
 * Helper class for generating URLs of API requests
 */
public final class BitbucketServerURLHelper {
    private static final String API_VERSION = "1.0";

    private BitbucketServerURLHelper() {
    }

    private static Map<String, String> protocolAndHost(final String endPoint) throws CrawlerWorkException {
        try {
            URL baseUrl = new URL(endPoint);
            return ImmutableMap.of(
                "protocol", baseUrl.getProtocol(),
                "host", baseUrl.getHost(),
                "port", baseUrl.getPort() + ""
            );
        } catch (MalformedURLException e) {
            throw new CrawlerWorkException(e);
        }
    }

    private static HttpUrl.Builder baseUrlBuilder(final String endPoint) throws CrawlerWorkException {
        final Map<String, String> protocolAndHost = protocolAndHost(endPoint);
        final HttpUrl.Builder builder = new HttpUrl.Builder()
            .scheme(protocolAndHost.get("protocol"))
            .host(protocolAndHost.get("host"))
            .addPathSegment("rest").addPathSegment("api").addPathSegment(API_VERSION);
        // -1 means no explicit port, so HttpUrl falls back to the scheme's default port.
        if ("-1".equals(protocolAndHost.get("port"))) {
            return builder;
        }
        return builder.port(Integer.parseInt(protocolAndHost.get("port")));
    }

    private static HttpUrl.Builder basePathBuilder(final String endPoint, final String... pathSegments) throws CrawlerWorkException {
        final HttpUrl.Builder builder = baseUrlBuilder(endPoint);
        // addPathSegment encodes each value as a single segment, so a slash inside a key or slug
        // is percent-encoded instead of splitting the path.
        for (String path : pathSegments) {
            builder.addPathSegment(path);
        }
        return builder;
    }

    /**
     * limit maps to "limit" and offset to "start"; limit 25 and offset 50 give
     * ...?limit=25&start=50.
     */
    private static URL baseEntitiesURL(final String endPoint, final int limit, final int offset, final String... pathSegments) throws CrawlerWorkException {
        final HttpUrl.Builder builder = basePathBuilder(endPoint, pathSegments);
        return builder
            .addQueryParameter("limit", limit + "")
            .addQueryParameter("start", offset + "").build().url();
    }

    private static URL baseEntityURL(final String endPoint, final String... pathSegments) throws CrawlerWorkException {
        final HttpUrl.Builder builder = basePathBuilder(endPoint, pathSegments);
        return builder.build().url();
    }

    public static URL reposURL(final String endPoint, final int limit, final int offset) throws CrawlerWorkException {
        // ?permission=REPO_READ
        final URL baseUrl = baseEntitiesURL(endPoint, limit, offset, "repos");
        // Plain concatenation works because limit and start already open the query string, e.g.
        // .../repos?limit=1&start=0&permission=REPO_READ.
        String suffix = "&permission=REPO_READ";
        return HttpUrl.parse(baseUrl.toString() + suffix).url();
    }

    public static URL commitsURL(final String endPoint, final int limit, final int offset, final String projectKey, final String repoSlug) throws CrawlerWorkException {
        return baseEntitiesURL(endPoint, limit, offset, "projects", projectKey, "repos", repoSlug, "commits");
    }

    public static URL pullRequestsURL(final String endPoint, final int limit, final int offset, final String projectKey, final String repoSlug, final Map<String, String> queryParams) throws CrawlerWorkException {
        URL url = baseEntitiesURL(endPoint, limit, offset, "projects", projectKey, "repos", repoSlug, "pull-requests");
        HttpUrl.Builder builder = HttpUrl.parse(url.toString()).newBuilder();
        // A null or empty map adds nothing; otherwise entries follow limit and start in the map's
        // iteration order.
        if (queryParams != null && !queryParams.isEmpty()) {
            queryParams.entrySet().stream().forEach(param -> builder.addQueryParameter(param.getKey(), param.getValue()));
        }
        return builder.build().url();
    }

    public static URL pullRequestURL(final String endPoint, final String projectKey, final String repoSlug, final String id) throws CrawlerWorkException {
        return baseEntityURL(endPoint, "projects", projectKey, "repos", repoSlug, "pull-requests", id);
    }

    public static URL pullRequestCommitsURL(final String endPoint, final int limit, final int offset, final String projectKey, final String repoSlug, final String id) throws CrawlerWorkException {
        return baseEntitiesURL(endPoint, limit, offset, "projects", projectKey, "repos", repoSlug, "pull-requests", id, "commits");
    }

    public static URL pullRequestActivitiesURL(final String endPoint, final int limit, final int offset, final String projectKey, final String repoSlug, final String id) throws CrawlerWorkException {
        return baseEntitiesURL(endPoint, limit, offset, "projects", projectKey, "repos", repoSlug, "pull-requests", id, "activities");
    }

    /**
     * requestType is inserted as a path segment between the repo slug and the id, so the caller's
     * value selects the resource collection.
     */
    public static URL diffsURL(final String endPoint, final String projectKey, final String repoSlug, final String requestType, final String id) throws CrawlerWorkException {
        return baseEntityURL(endPoint, "projects", projectKey, "repos", repoSlug, requestType, id, "diff");
    }

    public static URL tagsURL(final String endPoint, final int limit, final int offset, final String projectKey, final String repoSlug) throws CrawlerWorkException {
        URL baseUrl = baseEntitiesURL(endPoint, limit, offset, "projects", projectKey, "repos", repoSlug, "tags");
        // Appended with & after the paging parameters, as in reposURL.
        String suffixQuery = "&orderBy=MODIFICATION";
        return HttpUrl.parse(baseUrl + suffixQuery).url();
    }

    public static URL commitURL(final String endPoint, final String projectKey, final String repoSlug, final String id) throws CrawlerWorkException {
        return baseEntityURL(endPoint, "projects", projectKey, "repos", repoSlug, "commits", id);
    }

    public static URL branchesURL(final String endPoint, final int limit, final int offset, final String projectKey, final String repoSlug) throws CrawlerWorkException {
        return baseEntitiesURL(endPoint, limit, offset, "projects", projectKey, "repos", repoSlug, "branches");
    }

}
