/*
 * Builds Travis API URLs from a crawler message's base URL. Each builder keeps only the endpoint's
 * scheme, host and port, appends percent-encoded path segments and, for paged listings, a limit
 * query. Repo and build listings either start a first page or resolve a stored next-page URL
 * against the base. Empty or malformed endpoints surface as CrawlerWorkException.
 */
package com.torrotro.agatha.crawlers.travis;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.travis.messages.TravisBuildJobMessage;
import com.torrotro.agatha.crawlers.travis.messages.TravisBuildJobsMessage;
import com.torrotro.agatha.crawlers.travis.messages.TravisBuildsMessage;
import com.torrotro.agatha.crawlers.travis.messages.TravisJobMessage;

import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.HttpUrl;

public class TravisURLHelper {
    public static URL probeUrl(URL endpoint) throws CrawlerWorkException {
        return baseUrlBuilder(endpoint.toString())
                .addPathSegment("orgs")
                .addQueryParameter("limit", "1")
                .build()
                .url();
    }
    /**
     * Wraps MalformedURLException, such as an unknown protocol, so callers only need to handle
     * CrawlerWorkException.
     */
    private static URL getURL(String endPoint) throws CrawlerWorkException {
        try {
            return new URL(endPoint);
        } catch (MalformedURLException e) {
            throw new CrawlerWorkException(e);
        }
    }

    private static HttpUrl.Builder baseUrlBuilder(String endPoint) throws CrawlerWorkException {
        // Null and empty endpoints are rejected before parsing, with a clearer message than the
        // parser would give.
        if (endPoint == null || endPoint.isEmpty()) {
            throw new CrawlerWorkException("Base URL can not be empty or null.");
        } else {
            URL baseURL = getURL(endPoint);
            // Any path, query or user info in the endpoint is dropped; an unsupported scheme makes
            // OkHttp throw IllegalArgumentException rather than CrawlerWorkException.
            HttpUrl.Builder builder = new HttpUrl.Builder().scheme(baseURL.getProtocol()).host(baseURL.getHost());
            // -1 means no explicit port, so the scheme's default is used.
            if (baseURL.getPort() != -1) {
                builder.port(baseURL.getPort());
            }
            return builder;
        }
    }

    private static HttpUrl.Builder basePathBuilder(String endPoint, String... pathSegments) throws CrawlerWorkException {
        HttpUrl.Builder builder = baseUrlBuilder(endPoint);
        for (String path : pathSegments) {
            // Each segment is percent-encoded, so a user name containing '/' stays one segment.
            builder.addPathSegment(path);
        }
        return builder;
    }

    private static URL baseEntitiesURL(String endPoint, int limit, String... pathSegments) throws CrawlerWorkException {
        HttpUrl.Builder builder = basePathBuilder(endPoint, pathSegments);
        // The limit is written as a decimal string, and zero or negative values are passed through
        // unchanged.
        return builder.addQueryParameter("limit", limit + "")
            .build().url();
    }


    public static URL buildUrl(String baseUrl, String suffix) throws CrawlerWorkException {
        try {
            return new URL(new URL(baseUrl), suffix);
        } catch (MalformedURLException e) {
            throw new CrawlerWorkException(String.format("URL %s/%s is invalid", baseUrl, suffix), e);
        }
    }

    public static URL reposUrl(TravisJobMessage message) throws CrawlerWorkException {
        // With no URL set, the first page is built from the limit; otherwise the stored URL is
        // resolved against the base.
        if(null == message.getUrl()) {
            return baseEntitiesURL(message.getBaseUrl(), message.getLimit(), "owner", message.getUserName(), "repos");
        }
        return buildUrl(message.getBaseUrl(), message.getUrl());
    }

    public static URL buildsUrl(TravisBuildsMessage message) throws CrawlerWorkException {
        if(null == message.getUrl()) {
            // For example, repo 42 with limit 25 gives /repo/42/builds?limit=25 on the endpoint's
            // host.
            return baseEntitiesURL(message.getBaseUrl(), message.getLimit(), "repo", message.getRepoId() + "", "builds");
        }
        return buildUrl(message.getBaseUrl(), message.getUrl());
    }

    public static URL jobsUrl(TravisBuildJobsMessage message) throws CrawlerWorkException {
        // Jobs and log URLs carry no limit and no stored-URL branch, so they are rebuilt from the
        // IDs on each call.
        HttpUrl.Builder builder = basePathBuilder(message.getBaseUrl(), "build", message.getBuildId() + "", "jobs");
        return builder.build().url();
    }

    public static URL jobLogUrl(TravisBuildJobMessage message) throws CrawlerWorkException {
        HttpUrl.Builder builder = basePathBuilder(message.getBaseUrl(), "job", message.getJobId() + "", "log");
        return builder.build().url();
    }
}
