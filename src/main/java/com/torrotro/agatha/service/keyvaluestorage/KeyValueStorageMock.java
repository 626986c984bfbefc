/*
 * Keeps key-value data in memory in one HashMap that every operation reads or changes, standing in
 * for the storage service it extends. Values arrive through putJson or through the writer channel,
 * which re-stores its growing text under one key on each write. Reads give a present Optional only
 * for stored keys, and the byte-channel reader always gives empty.
 */
package com.torrotro.agatha.service.keyvaluestorage;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class KeyValueStorageMock extends KeyValueStorageService {

    /**
     * Public, so callers can read or change entries directly and see the same data the methods
     * use.
     */
    public final Map<String, String> storage = new HashMap<>();

    public KeyValueStorageMock(ObjectMapper objectMapper) {
        super(objectMapper);
    }

    @Override
    public Optional<String> get(String key) {
        if (storage.containsKey(key)) {
            return Optional.of(storage.get(key));
        } else {
            return Optional.empty();
        }
    }

    @Override
    public Optional<ReadableByteChannel> getAsReadableByteChannel(String key) {
        return Optional.empty();
    }

    @Override
    public void putJson(String key, String json) {
        storage.put(key, json);
    }

    @Override
    public Optional<WritableByteChannel> getWriter(final String key) {
        // Each write consumes the buffer's remaining bytes and stores everything this writer has
        // taken so far, so a value streamed in several buffers is kept whole.
        WritableByteChannel writableByteChannel = new WritableByteChannel() {
            private final StringBuilder written = new StringBuilder();

            @Override
            public int write(final ByteBuffer src) throws UnsupportedEncodingException {
                // Sizing the array by remaining() and then calling get consumes the whole buffer,
                // leaving its position at its limit.
                final byte[] bytes = new byte[src.remaining()];
                src.get(bytes);
                // For example, writes of "ab" then "c" store "ab" and then "abc" under the same
                // key.
                putJson(key, written.append(new String(bytes, "UTF-8")).toString());
                return bytes.length;
            }

            @Override
            public boolean isOpen() {
                return false;
            }

            @Override
            public void close() throws IOException {
                // intentionally empty
            }
        };
        return Optional.of(writableByteChannel);
    }

    @Override
    public Iterable<String> list(String prefix) {
        // Keys come back in the HashMap's iteration order, which is not sorted; a null prefix
        // makes startsWith throw.
        return storage.keySet().stream().filter(key -> key.startsWith(prefix)).collect(Collectors.toList());
    }

    @Override
    public void delete(String key) {
        storage.remove(key);
    }

    @Override
    public Map<String, String> getValues() {
        // Returns the backing map itself, so changes made through the result alter the store.
        return storage;
    }

    @VisibleForTesting
    public boolean isKnown(String key) {
        return storage.containsKey(key);
    }

    @VisibleForTesting
    public void wipe() {
        storage.clear();
    }

    @Override
    public Iterable<String> list(final String prefix, final long limit) {
        // Returns every key matching the prefix, the same result as the one-argument list.
        return list(prefix);
    }
}
