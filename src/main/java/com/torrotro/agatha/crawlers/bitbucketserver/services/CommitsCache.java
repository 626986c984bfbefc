/*
 * Keeps a process-wide, size-bounded record of commits already requested, keyed by project, repo
 * and sha. The state is static and shared by every thread through two static methods. A presence
 * check and a later add are separate cache calls, not one atomic step.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.services;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.torrotro.agatha.AgathaConfiguration;
import com.torrotro.agatha.crawlers.bitbucketserver.BitbucketServerUtil;

class CommitsCache {

    /**
     * Once the cache exceeds this many keys, Guava evicts entries, and an evicted commit then
     * reads as not requested.
     */
    private static final long KNOWN_COMMITS_CACHE_SIZE = 1000000L;
    /**
     * Placeholder value: only the presence of a key matters, and Guava caches reject null values.
     */
    private static final Integer THE_VOID = 0;

    // Keys are freshly built strings, so they must be compared by value rather than identity.
    private static final Cache<String, Integer> requestedCommits = CacheBuilder.newBuilder()
        .concurrencyLevel(AgathaConfiguration.getCrawlerThreads())
        .maximumSize(KNOWN_COMMITS_CACHE_SIZE)
        .build();

    /**
     * Reuses the data-id scheme, so the key for project P, repo r and sha s equals
     * generateDataId(P, r, s).
     */
    private static String requestedCommitKey(String project, String repo, String sha) {
        return BitbucketServerUtil.generateDataId(project, repo, sha);
    }

    static boolean isCommitAlreadyRequested(String project, String repo, String sha) {
        return requestedCommits.getIfPresent(requestedCommitKey(project, repo, sha)) != null;
    }

    static void addRequestedCommit(String project, String repo, String sha) {
        requestedCommits.put(requestedCommitKey(project, repo, sha), THE_VOID);
    }
}
