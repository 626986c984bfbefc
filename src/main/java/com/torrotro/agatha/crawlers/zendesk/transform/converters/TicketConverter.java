/*
 * Turns a crawled TicketResponse into a Ticket and wraps it as a TICKET data source entry. convert
 * fills system fields, custom field values, core attributes and the parent relation, in that
 * order, on one new Ticket. It then wraps that Ticket with an id and version read back from it.
 * Organization and group names are looked up in the lists carried alongside the ticket in the
 * response.
 */
package com.torrotro.agatha.crawlers.zendesk.transform.converters;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.shared.transform.UMConverter;
import com.torrotro.agatha.crawlers.shared.transform.UMWrappedEntity;
import com.torrotro.agatha.crawlers.zendesk.ZendeskUtil;
import com.torrotro.agatha.crawlers.zendesk.models.CustomField;
import com.torrotro.agatha.crawlers.zendesk.models.Group;
import com.torrotro.agatha.crawlers.zendesk.models.Organization;
import com.torrotro.agatha.crawlers.zendesk.models.ZendeskBaseEntity;
import com.torrotro.agatha.crawlers.zendesk.models.ZendeskTicket;
import com.torrotro.agatha.crawlers.zendesk.models.dtos.TicketResponse;
import com.torrotro.agatha.crawlers.zendesk.transform.models.Ticket;
import com.torrotro.impact.api.DataSourceTypeEnum;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class TicketConverter implements UMConverter<Ticket, TicketResponse> {
    private final String pluginId;
    private final String pluginVersion;
    private final String type;
    private final String typeVersion;

    public TicketConverter(String pluginId, String pluginVersion, String type, String typeVersion) {
        this.pluginId = pluginId;
        this.pluginVersion = pluginVersion;
        this.type = type;
        this.typeVersion = typeVersion;
    }

    @Override
    public UMWrappedEntity<Ticket> convert(TicketResponse ticketResponse) throws CrawlerWorkException {
        Ticket ticket = new Ticket();
        populateSystemFields(ticket, ticketResponse);
        populateCustomFields(ticket, ticketResponse);
        populateAdditionalFields(ticket, ticketResponse);
        parentRelations(ticket, ticketResponse);
        return wrappedEntity(ticket);
    }

    private void populateAdditionalFields(Ticket ticket, TicketResponse ticketResponse) throws CrawlerWorkException {
        ZendeskTicket entity = ticketResponse.getTicket();
        // The update time becomes the version and the creation time becomes startMs, both turned
        // into longs by ZendeskUtil.dateAsLong.
        ticket.setId(entity.getId())
                .setVersion(ZendeskUtil.dateAsLong(entity.getUpdatedAt()))
                .setStartMs(ZendeskUtil.dateAsLong(entity.getCreatedAt()))
                .setTitle(entity.getSubject())
                .setLabels(entity.getTags())
                .setTicketType(entity.getType())
                .setStatus(entity.getStatus())
                .setAssignee(entity.getAssigneeId())
                .setPriority(entity.getPriority());
    }

    /**
     * Finds an entity whose id equals propertyId ignoring case, so "ABC" matches "abc". If several
     * entities match, findAny may return any of them. A null propertyId matches nothing and yields
     * an empty Optional.
     */
    private <T extends ZendeskBaseEntity> Optional<T> getDisplayValue(List<T> propertyList, String propertyId) {
        return propertyList.stream()
                .filter(property -> property.getId().equalsIgnoreCase(propertyId))
                .findAny();
    }

    private void populateCustomFields(Ticket ticket, TicketResponse ticketResponse) {
        Map<String, Object> customFields = new HashMap<>();
        // Copies each custom field value under its id. A repeated id keeps the last value, and
        // null values are kept because HashMap allows them.
        for (CustomField customField : ticketResponse.getTicket().getCustomFields()) {
            customFields.put(customField.getId(), customField.getValue());
        }
        ticket.setCustomFields(customFields);
    }

    private void populateSystemFields(Ticket ticket, TicketResponse ticketResponse) throws CrawlerWorkException {
        ZendeskTicket crawledTicket = ticketResponse.getTicket();
        Map<String, Object> fields = new HashMap<>();
        fields.put("requester", crawledTicket.getRequesterId());
        fields.put("dueDate", ZendeskUtil.dateAsLong(crawledTicket.getDueAt()));
        fields.put("description", crawledTicket.getDescription());
        // Stored as the text "true" or "false" rather than as a boolean.
        fields.put("isPublic", String.valueOf(crawledTicket.isPublic()));
        fields.put("submitter", crawledTicket.getSubmitterId());
        // Each name is null when no entity with the ticket's organization or group id is found in
        // the response lists.
        fields.put("organization", getOrgName(getDisplayValue(ticketResponse.getOrganizations(), crawledTicket.getOrganizationId())));
        fields.put("group", getGroupName(getDisplayValue(ticketResponse.getGroups(), crawledTicket.getGroupId())));

        ticket.setAdditionalFields(fields);
    }

    private void parentRelations(Ticket ticket, TicketResponse ticketResponse) {
        Map<String, String> relations = new HashMap<>();
        // The ticket's own id is recorded under "issueKey" as its only relation.
        relations.put("issueKey", ticketResponse.getTicket().getId());

        Ticket.Other other = new Ticket.Other(relations);
        ticket.setOther(other);
    }

    private String getOrgName(Optional<Organization> displayValue) {
        return displayValue.map(Organization::getName).orElse(null);
    }

    private String getGroupName(Optional<Group> displayValue) {
        return displayValue.map(Group::getName).orElse(null);
    }


    private UMWrappedEntity<Ticket> wrappedEntity(Ticket um) {
        return new UMWrappedEntity(pluginId, pluginVersion, type, typeVersion, um, DataSourceTypeEnum.TICKET)
                .setId(artifactId(um.getId()))
                .setVersion(um.getVersion() + "")
                .wrap();
    }

    /**
     * Prefixes the id with "ticket-", so id "42" gives "ticket-42". The wrapped entity uses this
     * value as its id.
     */
    public static String artifactId(String id) {
        return String.format("%s-%s", "ticket", id);
    }
}
