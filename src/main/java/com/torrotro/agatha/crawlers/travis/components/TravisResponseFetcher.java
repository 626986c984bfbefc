/*
 * Builds each request for a URL with the Travis-API-Version header set to
 * TravisConstants.TRAVIS_API_VERSION. Sending requests is left to the shared ResponseFetcher.
 */
package com.torrotro.agatha.crawlers.travis.components;

import com.torrotro.agatha.crawlers.shared.components.ResponseFetcher;
import com.torrotro.agatha.crawlers.travis.TravisCrawler;

import java.net.URL;

import okhttp3.Request;

public class TravisResponseFetcher extends ResponseFetcher<TravisCrawler> {
    public TravisResponseFetcher(TravisCrawler crawler) {
        super(crawler);
    }

    protected Request buildRequest(URL url) {
        return new Request.Builder()
                .url(url)
                .addHeader("Travis-API-Version", TravisConstants.TRAVIS_API_VERSION)
                .build();
    }

}
