package com.torrotro.impact.api;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Whether the pushed artefact id was already stored with the pushed version.
 */
public class PushCrawlerUMDataResponseVM {
    @JsonProperty("isKnown")
    private boolean isKnown;

    public boolean isKnown() {
        return isKnown;
    }

    public PushCrawlerUMDataResponseVM setKnown(boolean known) {
        this.isKnown = known;
        return this;
    }
}
