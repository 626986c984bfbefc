/*
 * Holds one ticket in the form that is sent on as a TICKET entity. It has core attributes (id,
 * version, start time, title, type, status, assignee, priority and labels), a map of extra system
 * fields, a map of custom field values and an Other block of relations. Most setters return this
 * so TicketConverter can chain them.
 */
package com.torrotro.agatha.crawlers.zendesk.transform.models;

import com.torrotro.agatha.crawlers.shared.models.BaseUM;

import java.util.List;
import java.util.Map;

public class Ticket extends BaseUM {
    private String id;
    /**
     * TicketConverter sets this from the update time as a long. The wrapper then turns it into the
     * entity's version string.
     */
    private Long version;
    private Long startMs;
    private String title;
    private String ticketType;
    private String status;
    private String assignee;
    private String priority;
    private List<String> labels;
    private List<String> affectVersions;
    private List<String> components;
    private Double storyPoints;
    /**
     * When TicketConverter fills this map, the keys are "requester", "dueDate", "description",
     * "isPublic", "submitter", "organization" and "group". Any of the values may be null.
     */
    private Map<String, Object> additionalFields;
    /**
     * Maps each custom field id to its raw value, with no type conversion.
     */
    private Map<String, Object> customFields;
    private Other other;

    public String getId() {
        return id;
    }

    public Ticket setId(String id) {
        this.id = id;
        return this;
    }

    public Long getVersion() {
        return version;
    }

    public Ticket setVersion(Long version) {
        this.version = version;
        return this;
    }

    public Long getStartMs() {
        return startMs;
    }

    public Ticket setStartMs(Long startMs) {
        this.startMs = startMs;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public Ticket setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTicketType() {
        return ticketType;
    }

    public Ticket setTicketType(String ticketType) {
        this.ticketType = ticketType;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public Ticket setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getAssignee() {
        return assignee;
    }

    public Ticket setAssignee(String assignee) {
        this.assignee = assignee;
        return this;
    }

    public String getPriority() {
        return priority;
    }

    public Ticket setPriority(String priority) {
        this.priority = priority;
        return this;
    }

    public List<String> getLabels() {
        return labels;
    }

    public Ticket setLabels(List<String> labels) {
        this.labels = labels;
        return this;
    }

    public List<String> getAffectVersions() {
        return affectVersions;
    }

    public Ticket setAffectVersions(List<String> affectVersions) {
        this.affectVersions = affectVersions;
        return this;
    }

    public List<String> getComponents() {
        return components;
    }

    public Ticket setComponents(List<String> components) {
        this.components = components;
        return this;
    }

    public Double getStoryPoints() {
        return storyPoints;
    }

    public Ticket setStoryPoints(Double storyPoints) {
        this.storyPoints = storyPoints;
        return this;
    }

    public Map<String, Object> getAdditionalFields() {
        return additionalFields;
    }

    public Ticket setAdditionalFields(Map<String, Object> additionalFields) {
        this.additionalFields = additionalFields;
        return this;
    }

    public Map<String, Object> getCustomFields() {
        return customFields;
    }

    /**
     * Unlike most setters here this returns void, so it cannot sit inside a setter chain and is
     * called on its own.
     */
    public void setCustomFields(Map<String, Object> customFields) {
        this.customFields = customFields;
    }

    public Other getOther() {
        return other;
    }

    public Ticket setOther(Other other) {
        this.other = other;
        return this;
    }

    /**
     * Carries named links to other records. TicketConverter puts the ticket's own id under
     * "issueKey".
     */
    public static class Other {
        private Map<String, String> relations;

        /**
         * Keeps the given map itself, so later changes to that map show here.
         */
        public Other(Map<String, String> relations) {
            this.relations = relations;
        }

        /**
         * Leaves relations null until setRelations is called.
         */
        public Other() {
        }

        public Map<String, String> getRelations() {
            return relations;
        }

        public Other setRelations(Map<String, String> relations) {
            this.relations = relations;
            return this;
        }
    }
}
