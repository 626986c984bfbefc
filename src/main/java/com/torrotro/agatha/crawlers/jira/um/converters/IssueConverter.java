/*
 * Converts a Jira Issue into a Ticket by running a fixed list of aggregators over one new Ticket.
 * It also gives the JiraUMConverter base the id and the version string for each issue.
 */
package com.torrotro.agatha.crawlers.jira.um.converters;

import com.torrotro.agatha.crawlers.jira.models.Issue;
import com.torrotro.agatha.crawlers.jira.um.aggregators.AdditionalFieldsAggregator;
import com.torrotro.agatha.crawlers.jira.um.aggregators.Aggregator;
import com.torrotro.agatha.crawlers.jira.um.aggregators.CustomFieldsAggregator;
import com.torrotro.agatha.crawlers.jira.um.aggregators.SystemFieldsAggregator;
import com.torrotro.agatha.crawlers.jira.um.models.Ticket;
import com.torrotro.agatha.crawlers.jira.utils.JiraUtils;
import com.torrotro.impact.api.DataSourceTypeEnum;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class IssueConverter extends JiraUMConverter<Ticket, Issue> {
    private final List<Aggregator> fieldAggregators;

    public IssueConverter(final String pluginId, final String pluginVersion,
                          final String type, final String typeVersion,
                          final String storyPointsField) {
        // The base constructor takes the type pair before the plugin pair, the reverse of this
        // constructor's parameter order.
        super(type, typeVersion, pluginId, pluginVersion, DataSourceTypeEnum.TICKET);
        // Aggregators run in this order, system, additional, then custom, and each writes into the
        // same ticket.
        fieldAggregators = Stream.<Aggregator>of(new SystemFieldsAggregator(storyPointsField),
                new AdditionalFieldsAggregator(),
                new CustomFieldsAggregator()).collect(Collectors.toList());
    }

    @Override
    protected Ticket transform(final Issue entity) {
        final Ticket ticket = new Ticket();
        fieldAggregators.forEach(aggregator -> aggregator.populate(ticket, entity));

        return ticket;
    }

    @Override
    protected String version(final Issue entity) {
        // Returns the raw "updated_1" value as a string, while the ticket's own version field
        // holds the same property read as a long.
        return JiraUtils.value(entity, "updated_1");
    }

    @Override
    protected String id(final Issue entity) {
        return entity.getId();
    }

}
