/*
 * Declares one no-argument probe returning a ProbeResultMetadataVM.
 */
package com.torrotro.agatha.crawlers.jira.services.probe;

import com.torrotro.impact.api.ProbeResultMetadataVM;

public interface ProbeService {
    ProbeResultMetadataVM probeOnIssue();
}
