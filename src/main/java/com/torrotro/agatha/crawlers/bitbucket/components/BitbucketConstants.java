package com.torrotro.agatha.crawlers.bitbucket.components;

import java.util.regex.Pattern;

/**
 * Shared constants and the rate-limit check for the Bitbucket Cloud crawler.
 */
public interface BitbucketConstants {

    String PLUGIN_ID = "BitbucketCloudPlugin";
    String BITBUCKET_TEAM = "BITBUCKET_TEAM";
    String BITBUCKET_REPOS = "BITBUCKET_REPOS";
    String PLUGIN_VERSION = "v1";
    String COMMIT_TYPE = "COMMIT";
    String COMMIT_TYPE_VERSION = PLUGIN_VERSION;
    String LABEL_TYPE = "LABEL";
    String LABEL_TYPE_VERSION = PLUGIN_VERSION;
    String PR_TYPE = "PULL_REQUEST";
    String PR_TYPE_VERSION = PLUGIN_VERSION;
    String TAG_TYPE = "LABEL";
    String TAG_TYPE_VERSION = PLUGIN_VERSION;

    int MAX_PAGE_LIMIT = 30; //Max number of consecutive pages of results to walk across
    /**
     * Milliseconds: 3600000 ms is one hour.
     */
    long WAIT_FOR_RATE_LIMIT = 3600000; //How much time has to pass before rate limit reset
    int MAX_NUMBER_OF_CREDENTIALS = 50; //Maximum number of credentials process engine can use
    String RATE_LIMIT_EXCEPTION_PATTERN = "(Error in HTTP call )(.)*(Response status: 429)"; //Pattern to recognise rate limit exceptions in error messages returned by Bitbucket API
    Pattern rateLimitPattern = Pattern.compile(RATE_LIMIT_EXCEPTION_PATTERN);

    /**
     * matches() needs the whole message to fit the pattern, and '.' does not cross line breaks, so
     * a message spread over several lines is not recognised. A null message gives false.
     */
    static boolean isRateLimitException(Exception ex) {
        return ex.getMessage() != null && rateLimitPattern.matcher(ex.getMessage()).matches();
    }
}
