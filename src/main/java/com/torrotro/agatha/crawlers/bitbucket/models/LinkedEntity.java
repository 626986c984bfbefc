/*
 * Base for API models that carry links. LinksDeserializer turns the JSON links into a Links
 * object, and linkFor looks up one named URL from it.
 */
package com.torrotro.agatha.crawlers.bitbucket.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.torrotro.agatha.crawlers.bitbucket.components.LinksDeserializer;

/**
 * <p/>
 * Bitbucket Linked Entity
 */
public abstract class LinkedEntity {
    @JsonDeserialize(using = LinksDeserializer.class)
    private Links links;

    /**
     * Returns null when the name is absent. It throws NullPointerException if links, or the map
     * inside it, was never set. JsonIgnore keeps this helper from being treated as a property.
     */
    @JsonIgnore
    public String linkFor(String linkname) {
        return links.getApiUrl(linkname);
    }

    @JsonIgnore
    public String fetchUrl() {
        return this.linkFor("self");
    }

    public Links getLinks() {
        return links;
    }

    public LinkedEntity setLinks(Links links) {
        this.links = links;
        return this;
    }
}
