/*
 * Base job message for the GitHub crawler. It holds the API base URL, the organisation, the page
 * number and the page size, turns them into a request URL, and derives a message key from that
 * URL. Subclasses override url() to address other resources and override getMessageKey() to pick a
 * priority prefix. makeGithubMessageKey calls whichever url() is in force, so each key follows its
 * subclass's address.
 */
package com.torrotro.agatha.crawlers.github.messages;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.github.GithubUrlHelper;
import com.torrotro.agatha.crawlers.github.components.GithubConstants;
import com.torrotro.impact.api.BaseCrawlerMessage;

import java.net.URL;

public class GithubJobMessage extends BaseCrawlerMessage<GithubJobMessage> {
    private String baseUrl;
    /**
     * Pages count from 1, and limit starts at the crawler's largest page size until setLimit
     * changes it.
     */
    private int page = 1;
    private int limit = GithubConstants.MAX_PAGE_LIMIT;

    private String orgName;

    public String getBaseUrl() {
        return baseUrl;
    }

    public GithubJobMessage setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public int getPage() {
        return page;
    }

    public GithubJobMessage setPage(int page) {
        this.page = page;
        return this;
    }

    public int getLimit() {
        return limit;
    }

    public GithubJobMessage setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public String getOrgName() {
        return orgName;
    }

    public GithubJobMessage setOrgName(String orgName) {
        this.orgName = orgName;
        return this;
    }

    public URL url() throws CrawlerWorkException {
        return GithubUrlHelper.reposURL(baseUrl, limit, page);
    }

    @JsonIgnore
    public int nextPage() {
        // Pre-increments, so the caller gets the new value: from the default 1 it returns 2 and
        // leaves page at 2. JsonIgnore keeps Jackson from treating it as a property.
        return ++page;
    }

    protected String makeGithubMessageKey(String priority) {
        try {
            // Cuts baseUrl off the front of the URL string, so baseUrl must be set and url() must
            // begin with it. The format adds its own dash, so prefix "0-job-" gives a key starting
            // "0-job--" followed by the path and query. A failed URL build is rethrown unchecked
            // because getMessageKey declares no checked exception.
            return String.format("%s-%s", priority, this.url().toString().substring(this.baseUrl.length()));
        } catch (CrawlerWorkException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getMessageKey() {
        return makeGithubMessageKey("0-job-");
    }
}
