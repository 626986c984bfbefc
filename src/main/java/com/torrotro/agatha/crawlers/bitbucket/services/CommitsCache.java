/*
 * Keeps a process-wide record of commits already requested, keyed by team, repo and sha, so
 * callers can check before requesting a commit again. The record is a static Guava cache shared by
 * every thread. It is capped at one million keys, so once the cap is reached, older keys can be
 * evicted and the same commit may then be reported as not yet requested.
 */
package com.torrotro.agatha.crawlers.bitbucket.services;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.torrotro.agatha.AgathaConfiguration;
import com.torrotro.agatha.crawlers.bitbucket.BitbucketUtil;

class CommitsCache {
    private static final long KNOWN_COMMITS_CACHE_SIZE = 1000000L;
    // Placeholder value; only the presence of a key matters
    private static final Integer THE_VOID = 0;

    private static final Cache<String, Integer> requestedCommits =
            CacheBuilder.newBuilder()
                    .concurrencyLevel(AgathaConfiguration.getCrawlerThreads())
                    .maximumSize(KNOWN_COMMITS_CACHE_SIZE)
                    .build();

    private static String requestedCommitKey(String team, String repo, String sha) {
        return BitbucketUtil.generateDataId(team, repo, sha);
    }

    static boolean isCommitAlreadyRequested(String team, String repo, String sha) {
        return requestedCommits.getIfPresent(requestedCommitKey(team, repo, sha)) != null;
    }

    /**
     * project plays the same role as team in isCommitAlreadyRequested. Both build the key through
     * requestedCommitKey.
     */
    static void addRequestedCommit(String project, String repo, String sha) {
        requestedCommits.put(requestedCommitKey(project, repo, sha), THE_VOID);
    }
}
