package com.torrotro.agatha.crawlers.shared.models;

/**
 * A listing answer that tells whether another page follows.
 */
public abstract class PaginatedResponse {

    public abstract boolean hasNext();
}
