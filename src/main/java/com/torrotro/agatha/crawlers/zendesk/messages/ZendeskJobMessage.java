/*
 * Holds the settings that every Zendesk crawl step passes on: the site base URL, a page number and
 * page size, and an optional updated-after date that narrows ticket listings. The setters for
 * limit, page and date return this, so ZendeskTicketsCrawl can chain them when it builds follow-up
 * messages; setBaseUrl returns nothing.
 */
package com.torrotro.agatha.crawlers.zendesk.messages;

import com.torrotro.agatha.crawlers.zendesk.components.ZendeskConstants;
import com.torrotro.impact.api.BaseCrawlerMessage;

public class ZendeskJobMessage extends BaseCrawlerMessage<ZendeskJobMessage> {

    private String baseUrl;

    private String lastUpdatedDate;

    /**
     * Pages start at 1; ZendeskTicketsCrawl adds one for the next page and resets to 1 when it
     * changes the date or the limit.
     */
    private int page = 1;

    /**
     * Starts at ZendeskConstants.MAX_PAGE_LIMIT; ZendeskTicketsCrawl raises it by NEXT_INCREMENT
     * when a date filter cannot split a page.
     */
    private int limit = ZendeskConstants.MAX_PAGE_LIMIT;


    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public int getLimit() {
        return limit;
    }

    public ZendeskJobMessage setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public int getPage() {
        return page;
    }

    public ZendeskJobMessage setPage(int page) {
        this.page = page;
        return this;
    }

    public String getLastUpdatedDate() {
        return lastUpdatedDate;
    }

    public ZendeskJobMessage setLastUpdatedDate(String lastUpdatedDate) {
        this.lastUpdatedDate = lastUpdatedDate;
        return this;
    }
}
