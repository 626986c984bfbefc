/*
 * Adds no fields to ZendeskJobMessage; it asks for one page of the ticket listing.
 */
package com.torrotro.agatha.crawlers.zendesk.messages;

public class ZendeskTicketsMessage extends ZendeskJobMessage {
}
