/*
 * One entry of the known-artefacts request: the artefact id and the version it is checked against,
 * both plain strings that may be null.
 */
package com.torrotro.impact.api;

public class KnownArtefactRequestDescriptionVM {
    private String artefactId;
    private String version;

    public String getArtefactId() {
        return artefactId;
    }

    public KnownArtefactRequestDescriptionVM setArtefactId(String artefactId) {
        this.artefactId = artefactId;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public KnownArtefactRequestDescriptionVM setVersion(String version) {
        this.version = version;
        return this;
    }
}
