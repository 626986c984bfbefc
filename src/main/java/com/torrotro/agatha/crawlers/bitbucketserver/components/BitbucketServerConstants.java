/*
 * Shared plugin and data-type identifiers with version tags, plus page sizes; the resolver uses
 * the project and repository limit of 50.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.components;

public interface BitbucketServerConstants {

    String PLUGIN_ID = "BitbucketServerPlugin";
    String PLUGIN_VERSION = "v1";
    String COMMIT_TYPE = "COMMIT";
    String LABEL_TYPE = "LABEL";
    String COMMIT_TYPE_VERSION = "v1";
    String LABEL_TYPE_VERSION = "v1";
    String PR_TYPE = "PULL_REQUEST";
    String PR_TYPE_VERSION = "v1";
    int MAX_PAGE_SIZE = 25;
    int PROJECT_REPO_PAGE_SIZE = 50;
}
