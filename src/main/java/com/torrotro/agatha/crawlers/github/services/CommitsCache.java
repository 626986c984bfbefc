/*
 * Process-wide, static record of commits already queued for crawling, keyed by org, repo and sha
 * through GithubUtil.generateDataId. Callers check isCommitAlreadyRequested before sending a job
 * and call addRequestedCommit after it.
 */
package com.torrotro.agatha.crawlers.github.services;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.torrotro.agatha.AgathaConfiguration;
import com.torrotro.agatha.crawlers.github.GithubUtil;

class CommitsCache {
    private static final long KNOWN_COMMITS_CACHE_SIZE = 1000000;
    /**
     * Only the presence of a key matters; the stored value is never read.
     */
    private static final Integer THE_VOID = 0;
    /**
     * Concurrency level follows the configured crawler thread count. At one million entries Guava
     * evicts old keys, so an evicted commit can be requested again.
     */
    private static final Cache<String, Integer> requestedCommits = CacheBuilder.newBuilder()
            .concurrencyLevel(AgathaConfiguration.getCrawlerThreads()).maximumSize(KNOWN_COMMITS_CACHE_SIZE).build();

    private static String requestedCommitKey(String org, String repo, String sha) {
        return GithubUtil.generateDataId(org, repo, sha);
    }

    static boolean isCommitAlreadyRequested(String team, String repo, String sha) {
        return requestedCommits.getIfPresent(requestedCommitKey(team, repo, sha)) != null;
    }

    static void addRequestedCommit(String project, String repo, String sha) {
        requestedCommits.put(requestedCommitKey(project, repo, sha), THE_VOID);
    }
}
