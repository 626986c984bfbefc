/*
 * Constants for the GitHub crawler: plugin and record type identifiers with versions, paging and
 * credential limits, a rate-limit wait, and a pattern that detects rate-limited HTTP failures.
 */
package com.torrotro.agatha.crawlers.github.components;

import java.util.regex.Pattern;

public interface GithubConstants {

    String PLUGIN_ID = "GithubPlugin";

    String GITHUB_REPOS = "GITHUB_REPOS";

    String PLUGIN_VERSION = "v1";

    // Commit Produce Type and Version
    String COMMIT_TYPE = "COMMIT";
    String LABEL_TYPE = "LABEL";

    String COMMIT_TYPE_VERSION = "v1";
    String LABEL_TYPE_VERSION = "v1";

    // Pull Request Produce Type and Version
    String PR_TYPE = "PULL_REQUEST";
    String PR_TYPE_VERSION = "v1";

    int MAX_PAGE_LIMIT = 50;

    long WAIT_FOR_RATE_LIMIT = 180000L;

    int MAX_NUMBER_OF_CREDENTIALS = 50;

    String RATE_LIMIT_EXCEPTION_PATTERN = "(Error in HTTP call )(.)*(Response status: 403)";

    Pattern rateLimitPattern = Pattern.compile(RATE_LIMIT_EXCEPTION_PATTERN);

    /**
     * Because matches() needs the whole message to fit, and . skips line breaks, a multi-line
     * message or a null message returns false.
     */
    static boolean isRateLimitException(Exception e) {
        String message = e.getMessage();
        return message != null && rateLimitPattern.matcher(message).matches();
    }
}
