/*
 * Jackson model of a Travis repository, with its owner, visibility, active flag and API link.
 * Unknown keys are ignored on input. On output, keys are written in the fixed order given by the
 * property-order annotation: id first and @type last.
 */
package com.torrotro.agatha.crawlers.travis.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({"id", "name", "owner", "private", "active", "@href", "@type"})
public class Repository {
    private int id;
    private String name;
    private Owner owner;

    // The JSON key "private" is a Java keyword, so the field takes an is prefix and the annotation
    // restores the key name.
    @JsonProperty("private")
    private boolean isPrivate;

    // Absent keys leave both this flag and isPrivate false.
    @JsonProperty("active")
    private boolean isActive;

    // The repository's own API link, read from @href.
    @JsonProperty("@href")
    private String selfUrl;

    @JsonProperty("@type")
    private String type;


    public int getId() {
        return id;
    }

    public Repository setId(int id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public Repository setName(String name) {
        this.name = name;
        return this;
    }

    public Owner getOwner() {
        return owner;
    }

    public Repository setOwner(Owner owner) {
        this.owner = owner;
        return this;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public Repository setPrivate(boolean aPrivate) {
        isPrivate = aPrivate;
        return this;
    }

    public boolean isActive() {
        return isActive;
    }

    public Repository setActive(boolean active) {
        isActive = active;
        return this;
    }

    public String getSelfUrl() {
        return selfUrl;
    }

    public Repository setSelfUrl(String selfUrl) {
        this.selfUrl = selfUrl;
        return this;
    }

    public String getType() {
        return type;
    }

    public Repository setType(String type) {
        this.type = type;
        return this;
    }

}
