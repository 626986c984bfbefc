/*
 * Keeps crawler queues for tests in memory, as nested maps from plugin id to queue to message id
 * to message. Publishing parses or takes a CrawlerMessage and stores it under a new id from
 * prepareMessageId. Pulling serializes one stored message back to JSON without removing it, and
 * only ackMessage with that id removes it.
 */
package com.torrotro.agatha.service.grpc;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.agatha.crawlers.messages.CrawlerMessage;
import com.torrotro.agatha.shared.grpc.services.ingest.CrawlerQueueMessage;
import com.torrotro.agatha.shared.grpc.services.ingest.Queue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class CrawlerQueueServiceTestStub {

    /**
     * Inner maps are created on the first publish for a plugin and queue. Entries are removed only
     * by ackMessage, so maps emptied by acks remain in place.
     */
    public Map<String, Map<Queue, Map<String, CrawlerMessage>>> stub = new HashMap<>();
    private ObjectMapper mapper;
    private volatile long messageIdCounter;

    public CrawlerQueueServiceTestStub(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    public void publishMessage(String pluginId, Queue queue, String messageJson) throws IOException {
        // Malformed JSON throws IOException and nothing is stored.
        publishMessage(pluginId, queue, mapper.readValue(messageJson, CrawlerMessage.class));
    }

    public void publishMessage(String pluginId, Queue queue, CrawlerMessage message) {
        if (!stub.containsKey(pluginId)) {
            stub.put(pluginId, new HashMap<>());
        }

        if (!stub.get(pluginId).containsKey(queue)) {
            stub.get(pluginId).put(queue, new HashMap<>());
        }

        stub.get(pluginId).get(queue).put(prepareMessageId(pluginId, queue), message);
    }

    public CrawlerQueueMessage pullMessage(String pluginId, Queue queue) throws JsonProcessingException {
        if (stub.containsKey(pluginId) && stub.get(pluginId).containsKey(queue) && !stub.get(pluginId).get(queue).keySet().isEmpty()) {
            // The first key in HashMap iteration order is taken, which need not be the earliest
            // published message. Repeated pulls without an ack return the same id while the map is
            // unchanged.
            String messageId = stub.get(pluginId).get(queue).keySet().iterator().next();
            return CrawlerQueueMessage.newBuilder()
                    .setId(messageId)
                    .setJson(mapper.writeValueAsString(stub.get(pluginId).get(queue).get(messageId)))
                    .build();
        }
        return null;
    }

    public void ackMessage(String pluginId, Queue queue, String messageId) {
        if (stub.containsKey(pluginId) && stub.get(pluginId).containsKey(queue) && stub.get(pluginId).get(queue).containsKey(messageId)) {
            stub.get(pluginId).get(queue).remove(messageId);
        } else {
            // Acking an unknown id, or acking the same id twice, throws instead of being ignored.
            throw new RuntimeException("message with messageId [" + messageId + "] is not known to the queue");
        }
    }

    public List<CrawlerMessage> getMessagesOnQueue(String pluginId, Queue queue) {
        // A missing plugin or queue yields an empty list instead of null; otherwise the values are
        // collected into a new list in map iteration order.
        return Optional.ofNullable(stub.get(pluginId)).flatMap(v -> Optional.ofNullable(v.get(queue))
                .map(e -> e.entrySet().stream().map(Map.Entry::getValue).collect(Collectors.toList())))
                .orElse(new ArrayList<>());
    }

    public String prepareMessageId(String pluginId, Queue queue) {
        // The counter grows on every call across all plugins and queues. For example, plugin "p",
        // a queue printing as Q and counter 7 give "pQ7" and leave the counter at 8.
        return pluginId + queue + messageIdCounter++;
    }
}
