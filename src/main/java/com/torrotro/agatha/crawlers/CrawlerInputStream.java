package com.torrotro.agatha.crawlers;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.torrotro.agatha.crawlers.shared.transform.WrappedUM;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * The UTF-8 JSON of a data push with the reader's content streamed in, JSON-escaped, where the
 * JSON holds WrappedUM.STREAM_PLACEHOLDER. Without the placeholder the JSON is sent as it is and
 * the reader is not read.
 */
public class CrawlerInputStream extends InputStream {

    private final Reader reader;
    private final byte[] tail;
    private final char[] chunk = new char[8192];
    private byte[] current;
    private int position;
    private boolean readerDone;

    public CrawlerInputStream(String json, Reader reader) {
        this.reader = reader;
        int at = json.indexOf(WrappedUM.STREAM_PLACEHOLDER);
        readerDone = at < 0;
        current = (readerDone ? json : json.substring(0, at)).getBytes(StandardCharsets.UTF_8);
        tail = readerDone ? null : json.substring(at + WrappedUM.STREAM_PLACEHOLDER.length()).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public int read() throws IOException {
        while (position >= current.length) {
            if (readerDone) {
                return -1;
            }
            position = 0;
            int n = reader.read(chunk);
            if (n < 0) {
                reader.close();
                readerDone = true;
                current = tail;
            } else {
                current = JsonStringEncoder.getInstance().quoteAsUTF8(new String(chunk, 0, n));
            }
        }
        return current[position++] & 0xff;
    }
}
