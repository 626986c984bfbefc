/*
 * Builds GitHub REST API URLs from a configured base endpoint. The endpoint is parsed into scheme,
 * host, port and path segments, then fixed path segments are appended. List endpoints also get
 * per_page and page query parameters. The string-based methods reject an empty, null or malformed
 * endpoint with a CrawlerWorkException.
 */
package com.torrotro.agatha.crawlers.github;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import okhttp3.HttpUrl;

public class GithubUrlHelper {
    /**
     * Sent as the Accept header to ask for version 3 of the API's JSON format.
     */
    public static final String API_VERSION_HEADER = "application/vnd.github.v3+json";

    public static URL probeUrl(URL endPoint) throws CrawlerWorkException {
        return basePathBuilder(endPoint.toString(), "user")
                .build().url();
    }

    private static URL getURL(String endPoint) throws CrawlerWorkException {
        try {
            return new URL(endPoint);
        } catch (MalformedURLException e) {
            throw new CrawlerWorkException(e);
        }
    }

    /**
     * Only scheme, host, path and an explicit port are copied, so any query, fragment or user info
     * in the endpoint is dropped.
     */
    static HttpUrl.Builder baseUrlBuilder(String endPoint) throws CrawlerWorkException {
        if (endPoint == null || endPoint.isEmpty())
            throw new CrawlerWorkException("Base URL can not be empty or null.");
        URL baseURL = getURL(endPoint);
        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme(baseURL.getProtocol())
                .host(baseURL.getHost());

        String path = baseURL.getPath();
        // Splits the path on '/', skipping the empty pieces left by leading, trailing or doubled
        // slashes; for /api/v3/ the pieces are "", "api", "v3", which gives the segments api and
        // v3.
        while (path.contains("/")) {
            String segment = path.substring(0, path.indexOf('/'));
            if (!segment.isEmpty())
                builder.addPathSegment(segment);
            path = path.substring(segment.length() + 1, path.length());
        }
        // Text after the last slash is the final segment, e.g. v3 in /api/v3.
        if (!path.isEmpty())
            builder.addPathSegment(path);
        // getPort is -1 when the endpoint names no port, which leaves OkHttp to use the scheme's
        // default.
        if (baseURL.getPort() != -1) {
            builder.port(baseURL.getPort());
        }
        return builder;
    }

    private static HttpUrl.Builder basePathBuilder(String endPoint, String... pathSegments) throws CrawlerWorkException {
        HttpUrl.Builder builder = baseUrlBuilder(endPoint);
        for (String path : pathSegments) {
            // Each name is added as one encoded segment, so a name that contains '/' stays a
            // single segment.
            builder.addPathSegment(path);
        }
        return builder;
    }

    private static URL baseEntitiesURL(String endPoint, int limit, int page, String... pathSegments) throws CrawlerWorkException {
        HttpUrl.Builder builder = basePathBuilder(endPoint, pathSegments);
        return builder.addQueryParameter("per_page", limit + "")
                .addQueryParameter("page", page + "")
                .build().url();
    }

    private static URL baseEntityURL(String endPoint, String... pathSegments) throws CrawlerWorkException {
        HttpUrl.Builder builder = basePathBuilder(endPoint, pathSegments);
        return builder.build().url();
    }

    public static URL reposURL(String endPoint, int limit, int page) throws CrawlerWorkException {
        return baseEntitiesURL(endPoint, limit, page, "user", "repos");
    }

    public static URL branchesURL(String endPoint, int limit, int page, String ownerName, String repoName) throws CrawlerWorkException {
        return baseEntitiesURL(endPoint, limit, page, "repos", ownerName, repoName, "branches");
    }

    public static URL commitsURL(String endPoint, int limit, int page, String ownerName, String repoName, Date validDate) throws CrawlerWorkException {
        HttpUrl.Builder builder = basePathBuilder(endPoint, "repos", ownerName, repoName, "commits");
        return builder
                .addQueryParameter("per_page", limit + "")
                .addQueryParameter("page", page + "")
                .addQueryParameter("since", GithubUtil.iso8601FormatDate(validDate))
                .build().url();
    }

    public static URL commitURL(String endPoint, String orgName, String repoName, String id) throws CrawlerWorkException {
        return baseEntityURL(endPoint, "repos", orgName, repoName, "commits", id);
    }

    public static URL tagsURL(String endPoint, String orgName, String repoName) throws CrawlerWorkException {
        // Lists tag references without paging parameters; tagURL below fetches a single tag object
        // by id.
        return baseEntityURL(endPoint, "repos", orgName, repoName, "git", "refs", "tags");
    }

    public static URL tagURL(String endPoint, String orgName, String repoName, String id) throws CrawlerWorkException {
        return baseEntityURL(endPoint, "repos", orgName, repoName, "git", "tags", id);
    }

    public static URL pullRequestsURL(String endPoint, int limit, int page, String orgName, String repoName) throws CrawlerWorkException {
        HttpUrl.Builder builder = basePathBuilder(endPoint, "repos", orgName, repoName, "pulls");
        return builder.addQueryParameter("per_page", limit + "")
                .addQueryParameter("page", page + "")
                .addQueryParameter("state", "all")
                .build().url();
    }

    public static URL pullRequestURL(String endPoint, String orgName, String repoName, String number) throws CrawlerWorkException {
        return baseEntityURL(endPoint, "repos", orgName, repoName, "pulls", number);
    }

    public static URL pullRequestCommitsURL(String endPoint, int limit, int page, String orgName, String repoName, String number) throws CrawlerWorkException {
        return baseEntitiesURL(endPoint, limit, page, "repos", orgName, repoName, "pulls", number, "commits");
    }
}
