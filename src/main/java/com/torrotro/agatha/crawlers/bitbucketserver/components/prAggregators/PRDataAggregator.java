/*
 * Declares one step that fills extra data into a given PullRequest, failing with a
 * CrawlerWorkException.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.components.prAggregators;

import com.torrotro.agatha.crawlers.bitbucketserver.models.PullRequest;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;

public interface PRDataAggregator {
    void populate(PullRequest pullRequest) throws CrawlerWorkException;
}
