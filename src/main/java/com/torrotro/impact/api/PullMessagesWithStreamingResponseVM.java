/*
 * Pulled jobs, each with its credentials.
 */
package com.torrotro.impact.api;

import java.util.ArrayList;
import java.util.List;

public class PullMessagesWithStreamingResponseVM {
    /**
     * Starts empty so a response without messages can still be iterated; setMessages with null, or
     * a JSON null, replaces it with null.
     */
    private List<CrawlerMessageWithCredentials> messages = new ArrayList<>();

    public List<CrawlerMessageWithCredentials> getMessages() {
        return messages;
    }

    public PullMessagesWithStreamingResponseVM setMessages(List<CrawlerMessageWithCredentials> messages) {
        this.messages = messages;
        return this;
    }
}
