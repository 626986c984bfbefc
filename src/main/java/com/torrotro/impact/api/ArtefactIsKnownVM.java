/*
 * Pairs one artefact id with a known flag, as listed in the known-artefacts check response; the
 * flag is a Boolean, so it can be null, and each setter returns this for chaining.
 */
package com.torrotro.impact.api;

public class ArtefactIsKnownVM {
    private String artefactId;
    private Boolean isKnown;

    public String getArtefactId() {
        return artefactId;
    }

    public ArtefactIsKnownVM setArtefactId(String artefactId) {
        this.artefactId = artefactId;
        return this;
    }

    public Boolean getIsKnown() {
        return isKnown;
    }

    public ArtefactIsKnownVM setIsKnown(Boolean isKnown) {
        this.isKnown = isKnown;
        return this;
    }
}
