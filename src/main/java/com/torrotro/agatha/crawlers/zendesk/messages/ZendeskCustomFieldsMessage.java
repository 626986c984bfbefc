/*
 * Adds no fields to ZendeskJobMessage; its simple class name labels the queued data message.
 */
package com.torrotro.agatha.crawlers.zendesk.messages;

public class ZendeskCustomFieldsMessage extends ZendeskJobMessage {

}
