package com.torrotro.agatha.crawlers.jira.um.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Unknown JSON properties are skipped on deserialization instead of failing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Ticket implements Serializable {

    private String id;
    /**
     * Ordinal set by TicketMapper: the last extracted issue gets 0, and each earlier one is one
     * higher.
     */
    private Long version;
    /**
     * Filled from the "created" value.
     */
    private Long startMs;
    private String title;
    private String ticketType;
    private String status;
    private String assignee;
    private String priority;
    private String versionCreatedBy;
    private String versionCreatedByEmail;
    private List<String> labels;
    private List<String> affectVersions;
    private List<String> components;
    /**
     * Kept as a string and read from the field name configured on TicketMapper.
     */
    private String storyPoints;
    /**
     * Fixed snake_case keys built by TicketMapper. Values may be null.
     */
    private Map<String,Object> additionalFields;
    /**
     * Only customfield_ entries whose value is a non-empty string or a list.
     */
    private Map<String,Object> customFields;
    /**
     * Stays null when the issue has no key.
     */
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

    public String getVersionCreatedBy() {
        return versionCreatedBy;
    }

    /**
     * Returns void, so it cannot be used inside a setter chain.
     */
    public void setVersionCreatedBy(String versionCreatedBy) {
        this.versionCreatedBy = versionCreatedBy;
    }

    public String getVersionCreatedByEmail() {
        return versionCreatedByEmail;
    }

    public void setVersionCreatedByEmail(String versionCreatedByEmail) {
        this.versionCreatedByEmail = versionCreatedByEmail;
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

    public String getStoryPoints() {
        return storyPoints;
    }

    public Ticket setStoryPoints(String storyPoints) {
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

    public Ticket setCustomFields(Map<String, Object> customFields) {
        this.customFields = customFields;
        return this;
    }

    public Other getOther() {
        return other;
    }

    public Ticket setOther(Other other) {
        this.other = other;
        return this;
    }

    /**
     * Holds the relations map, which TicketMapper fills only with "issueKey", and a raw map that
     * TicketMapper never sets.
     */
    public static class Other {

        private Map<String,String> relations;

        private Map<String,Object> raw;

        /**
         * Stores the given map itself, so later changes to it are visible here.
         */
        public Other(Map<String, String> relations) {
            this.relations = relations;
        }

        public Other() {
        }

        public Map<String, String> getRelations() {
            return relations;
        }

        public Other setRelations(Map<String, String> relations) {
            this.relations = relations;
            return this;
        }

        public Map<String, Object> getRaw() {
            return raw;
        }

        public void setRaw(Map<String, Object> raw) {
            this.raw = raw;
        }
    }
}
