package com.torrotro.agatha.crawlers.zendesk.models.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.torrotro.agatha.crawlers.zendesk.models.ZendeskTicket;

import java.util.List;

/**
 * One page of a ticket search; count is the number of matches over all pages.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TicketsResponse {

    private List<ZendeskTicket> results;

    private int count;

    public List<ZendeskTicket> getResults() {
        return results;
    }

    public int getCount() {
        return count;
    }

    public boolean isEmpty() {
        return results == null || results.isEmpty();
    }
}
