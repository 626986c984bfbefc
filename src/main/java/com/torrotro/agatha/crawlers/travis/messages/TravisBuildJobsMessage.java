/*
 * Marker type for a request about a build's jobs. It adds no fields to the build message it
 * extends.
 */
package com.torrotro.agatha.crawlers.travis.messages;

public class TravisBuildJobsMessage extends TravisBuildMessage {
}
