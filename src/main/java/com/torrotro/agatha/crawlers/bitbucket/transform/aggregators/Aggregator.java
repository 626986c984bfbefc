/*
 * Contract for filling one part of an output model U from a source entity E. Each implementation
 * writes its own fields into the model it is given.
 */
package com.torrotro.agatha.crawlers.bitbucket.transform.aggregators;

public interface Aggregator<U, E> {
    void populate(U u, E entity);
}
