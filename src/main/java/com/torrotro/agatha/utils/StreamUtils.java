/*
 * Writes a protobuf ByteString or a string to a byte channel as UTF-8 bytes, calling write again
 * after partial writes until the given byte count is reached.
 */
package com.torrotro.agatha.utils;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;

public class StreamUtils {

    private StreamUtils() {
    }

    public static void writeFully(WritableByteChannel writer, ByteString buffer) throws IOException {
        writeFully(writer, buffer.toStringUtf8(), buffer.size());
    }

    public static void writeFully(WritableByteChannel writer, String data, int size) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(data.getBytes(StandardCharsets.UTF_8));

        int writtenSize = writer.write(buffer);

        // Channels may accept only part of the buffer: with size 10 and a first write of 4, the
        // loop keeps writing until the total reaches 10.
        while (writtenSize < size) {
            int written = writer.write(buffer);
            // A zero-byte write counts as no progress, so the channel is closed before the
            // exception is thrown.
            if (written == 0) {
                writer.close();
                throw new IOException("Cannot write any bytes to writer");
            }
            writtenSize += written;
        }
    }
}
