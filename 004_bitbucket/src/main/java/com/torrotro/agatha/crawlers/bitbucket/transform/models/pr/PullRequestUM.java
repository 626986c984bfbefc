package com.torrotro.agatha.crawlers.bitbucket.transform.models.pr;

import java.util.Map;

/**
 * Pull request model filled by PRConverter's aggregators.
 */
public class PullRequestUM {

    private String id;
    private String title;
    private String state;
    private long startMs;
    private long finishMs;
    private UrlParts urlParts;
    private Other other;
    private Map<String, Object> additionalFields;

    public String getId() {
        return id;
    }

    public PullRequestUM setId(String id) {
        this.id = id;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public PullRequestUM setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getState() {
        return state;
    }

    public PullRequestUM setState(String state) {
        this.state = state;
        return this;
    }

    public long getStartMs() {
        return startMs;
    }

    public PullRequestUM setStartMs(long startMs) {
        this.startMs = startMs;
        return this;
    }

    public long getFinishMs() {
        return finishMs;
    }

    public PullRequestUM setFinishMs(long finishMs) {
        this.finishMs = finishMs;
        return this;
    }

    public UrlParts getUrlParts() {
        return urlParts;
    }

    public PullRequestUM setUrlParts(UrlParts urlParts) {
        this.urlParts = urlParts;
        return this;
    }

    public Other getOther() {
        return other;
    }

    public PullRequestUM setOther(Other other) {
        this.other = other;
        return this;
    }

    public Map<String, Object> getAdditionalFields() {
        return additionalFields;
    }

    public PullRequestUM setAdditionalFields(Map<String, Object> additionalFields) {
        this.additionalFields = additionalFields;
        return this;
    }
}
