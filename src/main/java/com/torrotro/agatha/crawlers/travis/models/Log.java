package com.torrotro.agatha.crawlers.travis.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A job's console log; only its text is kept.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Log {
    private String content;

    public String getContent() {
        return content;
    }
}
