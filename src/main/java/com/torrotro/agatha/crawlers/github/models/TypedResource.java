/*
 * Jackson-bound model that adds a string type to what Sha holds and ignores unknown JSON fields;
 * the setter returns this so calls can be chained.
 */
package com.torrotro.agatha.crawlers.github.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TypedResource extends Sha {
    private String type;

    public String getType() {
        return type;
    }

    public TypedResource setType(final String type) {
        this.type = type;
        return this;
    }
}
