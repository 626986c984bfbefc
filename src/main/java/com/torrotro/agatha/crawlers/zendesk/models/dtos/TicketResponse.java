package com.torrotro.agatha.crawlers.zendesk.models.dtos;

import com.torrotro.agatha.crawlers.zendesk.models.Group;
import com.torrotro.agatha.crawlers.zendesk.models.Organization;
import com.torrotro.agatha.crawlers.zendesk.models.ZendeskTicket;

import java.util.List;

/**
 * One ticket with the organizations and groups side-loaded by include=...; the lists are empty,
 * not absent, when nothing is side-loaded.
 */
public class TicketResponse extends EntityResponse<ZendeskTicket> {

    private ZendeskTicket ticket;

    private List<Organization> organizations;

    private List<Group> groups;

    public ZendeskTicket getTicket() {
        return ticket;
    }

    public List<Organization> getOrganizations() {
        return organizations;
    }

    public List<Group> getGroups() {
        return groups;
    }
}
