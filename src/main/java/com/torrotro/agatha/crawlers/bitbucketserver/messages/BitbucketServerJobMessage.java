package com.torrotro.agatha.crawlers.bitbucketserver.messages;

import com.torrotro.agatha.crawlers.bitbucketserver.BitbucketServerURLHelper;
import com.torrotro.agatha.crawlers.bitbucketserver.components.BitbucketServerConstants;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.impact.api.BaseCrawlerMessage;

import java.net.URL;

/**
 * Bitbucket crawler job message.
 */
public class BitbucketServerJobMessage extends BaseCrawlerMessage<BitbucketServerJobMessage> {
    /**
     * Default page size, the same as the fixed page used by the pull request aggregators.
     */
    private int limit = BitbucketServerConstants.MAX_PAGE_SIZE;
    private int offset = 0;
    private String baseUrl;

    public int getLimit() {
        return this.limit;
    }

    public BitbucketServerJobMessage setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    /**
     * URL of the bitbucket server instance, e.g. "http://localhost:7990"
     */
    public String getBaseUrl() {
        return this.baseUrl;
    }

    public BitbucketServerJobMessage setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    /**
     * Offset where this Job should be running
     */
    public int getOffset() {
        return offset;
    }

    public BitbucketServerJobMessage setOffset(int offset) {
        this.offset = offset;
        return this;
    }

    /**
     * Returns an offset for the next job it should work on
     */
    public int nextOffSet() {
        // Example: offset 50 with limit 25 gives 75. There is no upper bound, so the caller
        // decides when paging stops.
        return this.offset + limit;
    }

    /**
     * This URL needs to resolve to something which lists the repositories of the given Bitbucket instance.
     */
    public URL url() throws CrawlerWorkException {
        // Subclasses override this to point at their own resource. This base form uses only
        // baseUrl, limit and offset.
        return BitbucketServerURLHelper.reposURL(baseUrl, limit, offset);
    }
}
