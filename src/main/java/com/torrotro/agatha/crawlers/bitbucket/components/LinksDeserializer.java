/*
 * Reads a JSON object of link entries into a Links model, keeping only the href of object-valued
 * entries whose key, lowercased, is in a fixed set of labels. An object with no fields yields
 * null, not an empty Links.
 */
package com.torrotro.agatha.crawlers.bitbucket.components;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.torrotro.agatha.crawlers.bitbucket.models.Links;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class LinksDeserializer extends StdDeserializer<Links> {
    /**
     * Labels are stored lowercase because lookups lowercase the incoming key first.
     */
    private final List<String> whiteListedLabels = Collections.unmodifiableList(Stream.of("commits", "comments", "pullrequests", "diff", "tags","branches", "repositories", "self", "activity")
            .collect(Collectors.toList()));

    public LinksDeserializer() {
        // A null handled class still gives Jackson a no-argument constructor to use.
        this(null);
    }

    public LinksDeserializer(Class<Links> vc) {
        super(vc);
    }

    @Override
    public Links deserialize(JsonParser jp, DeserializationContext ctxt)
            throws IOException {
        // Reads the whole links object as a tree so its fields can be walked in order.
        JsonNode node = jp.getCodec().readTree(jp);
        Iterator<Map.Entry<String, JsonNode>> iterator = node.fields();
        Map<String, String> linkReferences = new HashMap<>();
        // An empty object skips the loop and falls through to the null return.
        if (iterator.hasNext()) {
            while (iterator.hasNext()) {
                Map.Entry<String, JsonNode> entry = iterator.next();
                // Only object-valued entries are read; strings, arrays and other node types are
                // skipped.
                switch (entry.getValue().getNodeType().name()) {
                    case "OBJECT":
                        if (isWhitelisted(entry.getKey())) {
                            // The original key casing is kept:
                            // {"Self":{"href":"a"},"html":{"href":"b"}} gives {"Self":"a"}, since
                            // "html" is not listed.
                            linkReferences.put(entry.getKey(), entry.getValue().get("href").asText());
                        }
                        break;
                    default:
                        break;
                }
            }
            return new Links(linkReferences);
        }
        return null;
    }

    private boolean isWhitelisted(String label) {
        return whiteListedLabels.contains(label.toLowerCase());
    }
}
