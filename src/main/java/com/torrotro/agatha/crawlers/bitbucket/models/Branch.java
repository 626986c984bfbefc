/*
 * Jackson model of a branch: its name, its type and the target it points at, plus inherited links.
 */
package com.torrotro.agatha.crawlers.bitbucket.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unknown JSON keys are skipped, so extra fields in the API response do not stop this object from
 * being read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Branch extends LinkedEntity {
    private String name;
    /**
     * A nested object read into Target, holding the commit data this branch points at.
     */
    private Target target;
    private String type;

    public String getName() {
        return name;
    }

    public Branch setName(String name) {
        this.name = name;
        return this;
    }

    public Target getTarget() {
        return target;
    }

    public Branch setTarget(Target target) {
        this.target = target;
        return this;
    }

    public String getType() {
        return type;
    }

    public Branch setType(String type) {
        this.type = type;
        return this;
    }
}
