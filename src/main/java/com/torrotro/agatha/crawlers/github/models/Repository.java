/*
 * Holds a GitHub repository read from JSON: its numeric id, its name and its owner. Unknown fields
 * are skipped, so the rest of the answer is ignored. Setters return this for chaining, on the
 * nested Owner as well.
 */
package com.torrotro.agatha.crawlers.github.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Repository extends GithubBaseEntity {
    /**
     * A primitive int, so it reads as 0 when the JSON has no id.
     */
    private int id;
    private String name;
    private Owner owner;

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

    /**
     * The owner's name is its login, the path segment of the repository URLs.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Owner {
        @JsonProperty("login")
        private String name;

        public String getName() {
            return name;
        }

        public Owner setName(String name) {
            this.name = name;
            return this;
        }
    }
}
