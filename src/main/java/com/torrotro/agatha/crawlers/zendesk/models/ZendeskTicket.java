/*
 * Jackson-filled view of a Zendesk ticket; having no setters, its values come only from
 * deserialization, with snake_case keys mapped by @JsonProperty and single-word keys matched by
 * field name.
 */
package com.torrotro.agatha.crawlers.zendesk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A ticket as Zendesk API v2 returns it. Ids of related users, organization and group are read
 * as strings.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZendeskTicket extends ZendeskBaseEntity {

    /**
     * Kept as the raw timestamp text; nothing in this class parses it.
     */
    @JsonProperty("created_at")
    private String createdAt;

    private String subject;

    private String description;

    /**
     * An absent key leaves this null rather than empty.
     */
    private List<String> tags;

    private String type;

    private String status;

    private String priority;

    @JsonProperty("assignee_id")
    private String assigneeId;

    @JsonProperty("requester_id")
    private String requesterId;

    @JsonProperty("submitter_id")
    private String submitterId;

    /**
     * Only the id is on the ticket; TicketResponse carries side-loaded organizations that have a
     * name.
     */
    @JsonProperty("organization_id")
    private String organizationId;

    /**
     * Likewise only an id; the side-loaded groups in TicketResponse carry names.
     */
    @JsonProperty("group_id")
    private String groupId;

    @JsonProperty("due_at")
    private String dueAt;

    /**
     * Named on the field: the getter isPublic() alone would name the property "public".
     */
    @JsonProperty("is_public")
    private boolean isPublic;

    /**
     * Elements hold this ticket's values; titles and types of the fields come from the separate
     * definitions in CustomFieldResponse.
     */
    @JsonProperty("custom_fields")
    private List<CustomField> customFields;

    public String getCreatedAt() {
        return createdAt;
    }

    public String getSubject() {
        return subject;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getTags() {
        return tags;
    }

    public String getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    public String getPriority() {
        return priority;
    }

    public String getAssigneeId() {
        return assigneeId;
    }

    public String getRequesterId() {
        return requesterId;
    }

    public String getSubmitterId() {
        return submitterId;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getDueAt() {
        return dueAt;
    }

    /**
     * A missing key leaves the primitive default, so absent means false.
     */
    public boolean isPublic() {
        return isPublic;
    }

    public List<CustomField> getCustomFields() {
        return customFields;
    }
}
