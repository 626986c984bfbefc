/*
 * Supplies an artifact id and a version as two strings.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.transform.generators;

public interface KeyValueCoordinatesGenerator {
    String artifactId();

    String version();
}
