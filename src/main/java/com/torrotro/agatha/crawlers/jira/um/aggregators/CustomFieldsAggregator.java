/*
 * Copies the issue's versioned-representation properties whose keys start with "customfield_" onto
 * the ticket as its custom fields, with each value resolved through JiraUtils.valueForKey.
 */
package com.torrotro.agatha.crawlers.jira.um.aggregators;

import com.torrotro.agatha.crawlers.jira.models.Issue;
import com.torrotro.agatha.crawlers.jira.um.models.Ticket;
import com.torrotro.agatha.crawlers.jira.utils.JiraUtils;

import java.util.AbstractMap;
import java.util.Map;
import java.util.stream.Collectors;

public class CustomFieldsAggregator implements Aggregator {

    @Override
    public void populate(final Ticket ticket, final Issue issue) {
        // When this guard holds, no custom fields are set, so the ticket keeps whatever it already
        // had.
        if (isEmpty(issue)) {
            return;
        }
        ticket.setCustomFields(customFields(issue
                .getVersionedRepresentations().getProperties()));
    }

    /**
     * Collectors.toMap throws on null values, hence the null filter first. Keys come from a map,
     * so duplicates cannot occur.
     */
    private Map<String, Object> customFields(final Map<String, Object> fields) {
        // Each value is looked up again in the full map by its own key instead of being taken from
        // the entry, so valueForKey decides what is stored.
        return fields.entrySet()
                .stream()
                .filter(entry -> entry.getKey().startsWith("customfield_"))
                .map(entry -> new AbstractMap.SimpleEntry<>(entry.getKey(),
                        JiraUtils.valueForKey(fields, entry.getKey(), 0, "-")))
                .filter(entry -> entry.getValue() != null)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }
}
