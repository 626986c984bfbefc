/*
 * Model of a commit reference that holds only a hash and inherited links; Target uses it for its
 * parent list. Other JSON keys are ignored.
 */
package com.torrotro.agatha.crawlers.bitbucket.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Sha extends LinkedEntity {
    private String hash;

    public String getHash() {
        return hash;
    }

    public Sha setHash(String hash) {
        this.hash = hash;
        return this;
    }
}
