package com.torrotro.agatha.crawlers.bitbucketserver.models.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torrotro.agatha.crawlers.bitbucketserver.models.BaseEntity;

import java.util.List;

/**
 * One page of a listing: the server pages by "start" and "limit" and says "isLastPage";
 * "nextPageStart" is sent only when more pages follow.
 */
public class Response<T extends BaseEntity> {
    private List<T> values;
    @JsonProperty("isLastPage")
    private boolean lastPage;
    private Integer nextPageStart;
    private int start;
    private int limit;
    private int size;

    public List<T> getValues() {
        return values;
    }

    public void setValues(List<T> values) {
        this.values = values;
    }

    public boolean isLastPage() {
        return lastPage;
    }

    public boolean hasNext() {
        return !lastPage;
    }

    public boolean isEmpty() {
        return values == null || values.isEmpty();
    }

    public Integer getNextPageStart() {
        return nextPageStart;
    }

    public int getStart() {
        return start;
    }

    public int getLimit() {
        return limit;
    }

    public int getSize() {
        return size;
    }
}
