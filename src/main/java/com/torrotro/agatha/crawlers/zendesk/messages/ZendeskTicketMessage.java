/*
 * Narrows a job message to one ticket: ZendeskTicketsCrawl sets ticketId, and ZendeskTicketCrawl
 * builds the single-ticket URL from it.
 */
package com.torrotro.agatha.crawlers.zendesk.messages;

public class ZendeskTicketMessage extends ZendeskJobMessage {

    private String ticketId;

    public String getTicketId() {
        return ticketId;
    }

    public ZendeskTicketMessage setTicketId(String ticketId) {
        this.ticketId = ticketId;
        return this;
    }
}
