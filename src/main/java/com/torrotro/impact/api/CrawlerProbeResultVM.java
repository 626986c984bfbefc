/*
 * Groups the per-credential probe outcomes into one list, sent as the probeStatus of a probe
 * status push.
 */
package com.torrotro.impact.api;

import java.util.List;

public class CrawlerProbeResultVM {
    private List<ProbeResultMetadataVM> results;

    public List<ProbeResultMetadataVM> getResults() {
        return results;
    }

    public CrawlerProbeResultVM setResults(List<ProbeResultMetadataVM> results) {
        this.results = results;
        return this;
    }
}
