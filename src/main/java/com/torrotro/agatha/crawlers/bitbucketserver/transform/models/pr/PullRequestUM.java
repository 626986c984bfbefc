/*
 * Holds the output record for one pull request, filled step by step by aggregators that each set
 * their own part. SystemFieldsAggregator sets id, title, state, startMs and finishMs.
 * UrlPartsAggregator sets urlParts, and AdditionalFieldsAggregator sets additionalFields. Every
 * setter returns this so calls chain, and a later set of a field replaces the earlier value.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.transform.models.pr;

import java.util.Map;

/**
 * Pull request record filled by the aggregators of PRConverter.
 */
public class PullRequestUM {
    /**
     * The scoped string from generateDataId, not the bare number kept in urlParts.
     */
    private String id;
    private String title;
    /**
     * Epoch milliseconds, as returned by BitbucketUtil.asDate.
     */
    private Long startMs;
    private Long finishMs;
    private String state;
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

    public Long getStartMs() {
        return startMs;
    }

    public PullRequestUM setStartMs(Long startMs) {
        this.startMs = startMs;
        return this;
    }

    public Long getFinishMs() {
        return finishMs;
    }

    public PullRequestUM setFinishMs(Long finishMs) {
        this.finishMs = finishMs;
        return this;
    }

    public String getState() {
        return state;
    }

    public PullRequestUM setState(String state) {
        this.state = state;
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
