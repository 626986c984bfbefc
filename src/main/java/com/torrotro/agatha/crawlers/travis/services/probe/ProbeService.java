/*
 * Contract for checking whether a configured endpoint answers, returning the outcome as metadata.
 */
package com.torrotro.agatha.crawlers.travis.services.probe;

import com.torrotro.impact.api.ProbeResultMetadataVM;

public interface ProbeService {
    ProbeResultMetadataVM probe();
}
