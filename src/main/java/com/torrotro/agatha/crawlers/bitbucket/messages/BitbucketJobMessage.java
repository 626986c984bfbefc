/*
 * Root of the Bitbucket job messages: it holds the fields that say where a crawl job fetches from,
 * with fluent setters that return this. crawlUrl resolves the address to fetch. An explicit url
 * wins; otherwise a team URL is built from baseUrl and pagelen. Subclasses override crawlUrl to
 * choose other URLs from the same fields.
 */
package com.torrotro.agatha.crawlers.bitbucket.messages;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.torrotro.agatha.crawlers.bitbucket.BitbucketUrlHelper;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.impact.api.BaseCrawlerMessage;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * <p/>
 * Bitbucket Job Message
 */
public class BitbucketJobMessage extends BaseCrawlerMessage {
    /**
     * Defaults to 30. It is used when the team URL is built here, and by the team message when it
     * builds entity lists.
     */
    private int pagelen = 30;
    private String role = "member";
    /**
     * When set, this replaces the computed URL in crawlUrl here and in the team and single-commit
     * subclasses.
     */
    private String url;
    /**
     * Base address from which the subclasses build entity and commit listing URLs.
     */
    private String entityUrl;
    private String baseUrl;

    public int getPagelen() {
        return pagelen;
    }

    /**
     * These setters return the BitbucketJobMessage type. After calling one on a subclass instance,
     * a subclass-only setter cannot be chained without a cast.
     */
    public BitbucketJobMessage setPagelen(int pagelen) {
        this.pagelen = pagelen;
        return this;
    }

    public String getRole() {
        return role;
    }

    public BitbucketJobMessage setRole(String role) {
        this.role = role;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public BitbucketJobMessage setUrl(String url) {
        this.url = url;
        return this;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public BitbucketJobMessage setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    /**
     * A malformed url string, or a failure while building the team URL, is wrapped in
     * CrawlerWorkException so callers handle a single exception type.
     */
    @JsonIgnore
    public URL crawlUrl() throws CrawlerWorkException {
        try {
            return url == null ? BitbucketUrlHelper.teamUrl(getBaseUrl(), pagelen) : new URL(url);
        } catch (MalformedURLException e) {
            throw new CrawlerWorkException(e);
        }
    }

    public String getEntityUrl() {
        return entityUrl;
    }

    public BitbucketJobMessage setEntityUrl(String entityUrl) {
        this.entityUrl = entityUrl;
        return this;
    }

}
