/*
 * Holds constant identifiers for the Travis plugin, including the API version sent in the
 * Travis-API-Version request header.
 */
package com.torrotro.agatha.crawlers.travis.components;

public interface TravisConstants {
    String PLUGIN_ID = "TravisPlugin";
    String PLUGIN_VERSION = "v1";
    String BUILD_TYPE = "BUILD";
    String BUILD_TYPE_VERSION = "v1";
    String TRAVIS_API_VERSION = "3";
    int MAX_PAGE_LIMIT = 10;
    String TRAVIS_REPOS = "TRAVIS_REPOS";
}
