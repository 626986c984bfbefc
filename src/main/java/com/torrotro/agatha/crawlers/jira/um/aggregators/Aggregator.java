/*
 * Contract for filling one part of a Ticket from a Jira Issue. It also provides a shared check
 * that implementations can use to skip issues that lack properties.
 */
package com.torrotro.agatha.crawlers.jira.um.aggregators;

import com.torrotro.agatha.crawlers.jira.models.Issue;
import com.torrotro.agatha.crawlers.jira.um.models.Ticket;

public interface Aggregator {
    void populate(Ticket ticket, Issue issue);

    /**
     * True when the issue, its versioned representations or their properties are null, or when the
     * properties map is empty.
     */
    default boolean isEmpty(final Issue issue) {
        return issue == null
                || issue.getVersionedRepresentations() == null
                || issue.getVersionedRepresentations().getProperties() == null
                || issue.getVersionedRepresentations().getProperties().isEmpty();
    }

}
