package com.torrotro.agatha.crawlers;

import okhttp3.Headers;

/**
 * The body and headers of a successful HTTP answer.
 */
public class ResponseEntity {
    private final String body;
    private final Headers headers;

    public ResponseEntity(String body, Headers headers) {
        this.body = body;
        this.headers = headers;
    }

    public String asString() {
        return body;
    }

    public Headers getHeaders() {
        return headers;
    }
}
