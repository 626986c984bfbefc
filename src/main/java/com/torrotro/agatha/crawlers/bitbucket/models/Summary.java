/*
 * Model of one text in three forms: raw, markUp and html. Unknown JSON keys are ignored. Unlike
 * the other models, its setters return void, so they cannot be chained.
 */
package com.torrotro.agatha.crawlers.bitbucket.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Summary {

    private String raw;
    private String markUp;
    private String html;

    public String getRaw() {
        return raw;
    }

    public void setRaw(String raw) {
        this.raw = raw;
    }

    public String getMarkUp() {
        return markUp;
    }

    public void setMarkUp(String markUp) {
        this.markUp = markUp;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }
}
