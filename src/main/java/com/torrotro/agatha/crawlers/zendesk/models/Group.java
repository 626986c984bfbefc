/*
 * A Zendesk group; only its name is read, besides the inherited id.
 */
package com.torrotro.agatha.crawlers.zendesk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Group extends ZendeskBaseEntity {

    private String name;

    public String getName() {
        return name;
    }
}
