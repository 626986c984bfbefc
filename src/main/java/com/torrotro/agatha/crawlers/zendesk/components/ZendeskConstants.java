/*
 * Shared plugin and data-type identifiers with their versions, plus paging and increment numbers.
 */
package com.torrotro.agatha.crawlers.zendesk.components;

public interface ZendeskConstants {

    String PLUGIN_ID = "ZendeskPlugin";

    String PLUGIN_VERSION = "v1";

    String FIELD_TYPE = "FIELDS";
    String FIELD_TYPE_VERSION = "v1";

    String TICKET_TYPE = "TICKET";
    String TICKET_TYPE_VERSION = "v1";

    int MAX_PAGE_LIMIT = 50;

    int NEXT_INCREMENT = 10;
}
