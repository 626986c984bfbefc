/*
 * Contract for components that each fill one part of a PullRequest, plus a shared test for empty
 * paged responses. Implementations call isEmpty on each fetched page to decide when to stop
 * paging.
 */
package com.torrotro.agatha.crawlers.bitbucket.components.prAggregators;

import com.torrotro.agatha.crawlers.bitbucket.models.PullRequest;
import com.torrotro.agatha.crawlers.bitbucket.models.dtos.CollectionResponse;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.shared.components.CrawledDataWrappedResponse;

public interface PRDataAggregator {

    void populate(final PullRequest pullRequest) throws CrawlerWorkException;

    /**
     * A null wrapper, entity or value list counts the same as an empty list. The checks rely on
     * short-circuit order because each one dereferences the result of the one before.
     */
    default <E, T extends CollectionResponse<E>> boolean isEmpty(CrawledDataWrappedResponse<T> collectionResponse) {
        return collectionResponse == null ||
               collectionResponse.getEntity() == null ||
               collectionResponse.getEntity().getValues() == null ||
               collectionResponse.getEntity().getValues().isEmpty();
    }
}
