/*
 * Holds a map of field values and writes it as a JSON object through a custom Jackson serializer
 * that picks the output form from each value's runtime type. Strings and char arrays become JSON
 * strings, and byte arrays are inserted as raw JSON text decoded as UTF-8. Collections become
 * arrays of individually serialized items, while everything else goes through Jackson's usual
 * handling.
 */
package com.torrotro.agatha.crawlers.shared.transform;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

@JsonSerialize(using = WrappedUM.WrappedUMSerializer.class)
public class WrappedUM implements Serializable {

    public static final String STREAM_PLACEHOLDER = "@~DATA_STREAM~@";

    private final Map<String, Object> values;

    public WrappedUM(Map<String, Object> values) {
        // The map is kept by reference, so changes made to it after construction show up when the
        // object is serialized.
        this.values = values;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public static class WrappedUMSerializer extends JsonSerializer<WrappedUM> {

        @Override
        public void serialize(WrappedUM data, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            Map<String, ?> map = data.getValues();

            gen.writeStartObject();

            for (Map.Entry<String, ?> entry : map.entrySet()) {
                if (entry.getValue() instanceof String) {
                    gen.writeStringField(entry.getKey(), (String) entry.getValue());
                } else if (entry.getValue() instanceof byte[]) {
                    // byte arrays hold raw JSON and are written unquoted
                    final char[] buffer = new String((byte[]) entry.getValue(), StandardCharsets.UTF_8).toCharArray();
                    gen.writeFieldName(entry.getKey());
                    // Raw bytes are neither checked nor escaped, so they must already be valid
                    // JSON for the output to be a valid document.
                    gen.writeRawValue(buffer, 0, buffer.length);
                } else if (entry.getValue() instanceof char[]) {
                    final char[] buffer = (char[]) entry.getValue();
                    gen.writeFieldName(entry.getKey());
                    gen.writeString(buffer, 0, buffer.length);
                } else if (entry.getValue() instanceof Collection) {
                    Collection<?> list = (Collection<?>) entry.getValue();

                    gen.writeArrayFieldStart(entry.getKey());

                    for (Object item : list) {
                        gen.writeObject(item);
                    }


                    gen.writeEndArray();
                } else {
                    // Null values, numbers, maps and any other objects are written through
                    // Jackson's usual serialization for their type.
                    gen.writeObjectField(entry.getKey(), entry.getValue());
                }
            }

            gen.writeEndObject();
        }
    }
}
