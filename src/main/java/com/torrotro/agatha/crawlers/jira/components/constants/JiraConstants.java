/*
 * Holds shared constants for the Jira crawler: paging numbers, the plugin id and version, and the
 * type and version labels for fields and tickets.
 */
package com.torrotro.agatha.crawlers.jira.components.constants;

public final class JiraConstants {
    public static final int NEXT_INCREMENT = 10;
    public static final int MAX_RESULTS = 50;
    public static final String PLUGIN_ID = "JiraPlugin";
    public static final String PLUGIN_VERSION = "v1";
    public static final String STORY_POINTS_FIELD = "STORY_POINTS_FIELD";
    public static final String FIELD_TYPE = "FIELDS";
    public static final String FIELD_VERSION = "v1";
    public static final String TICKET_TYPE = "TICKET";
    public static final String TICKET_VERSION = "v1";
}
