/*
 * Answer to the known-artefacts check: a list of ArtefactIsKnownVM entries, null unless set or
 * present in the JSON.
 */
package com.torrotro.impact.api;

import java.util.List;

public class CheckWhichUMArtefactsAreKnownResponseVM {
    private List<ArtefactIsKnownVM> artefacts;

    public List<ArtefactIsKnownVM> getArtefacts() {
        return artefacts;
    }

    public CheckWhichUMArtefactsAreKnownResponseVM setArtefacts(List<ArtefactIsKnownVM> artefacts) {
        this.artefacts = artefacts;
        return this;
    }
}
