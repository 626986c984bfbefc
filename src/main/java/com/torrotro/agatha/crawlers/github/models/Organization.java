/*
 * Jackson model of a GitHub organisation or account, identified by a numeric id and a login, with
 * its type and timestamps. Unknown JSON fields are skipped.
 */
package com.torrotro.agatha.crawlers.github.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Organization extends GithubBaseEntity {

    /**
     * Held as an int, so ids can go only up to 2147483647. PullRequest and PRUser keep their ids
     * as long.
     */
    private int id;

    private String type;

    /**
     * The timestamps stay the raw strings from the JSON, unlike PullRequest, which parses them
     * into Date. Comparing or ordering them needs a parse first.
     */
    @JsonProperty("created_at")
    private String createdAt;

    @JsonProperty("updated_at")
    private String updatedAt;

    private String login;

    public int getId() {
        return id;
    }

    public Organization setId(int id) {
        this.id = id;
        return this;
    }

    public String getType() {
        return type;
    }

    public Organization setType(String type) {
        this.type = type;
        return this;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public Organization setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
        return this;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public Organization setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
        return this;
    }

    public String getLogin() {
        return login;
    }

    public Organization setLogin(String login) {
        this.login = login;
        return this;
    }
}
