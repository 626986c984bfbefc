package com.torrotro.agatha.crawlers.zendesk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Read from two shapes: a ticket field definition (type, title, removable) and a ticket's
 * custom field value (id and value only).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomField extends ZendeskBaseEntity {

    private String type;

    private String title;

    private boolean removable;

    private Object value;

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public boolean isRemovable() {
        return removable;
    }

    public Object getValue() {
        return value;
    }
}
