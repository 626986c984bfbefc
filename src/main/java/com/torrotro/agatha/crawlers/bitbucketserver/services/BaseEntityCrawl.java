/*
 * Template for crawl jobs that fetch a single entity rather than a page. execute checks the
 * project and repo filter, then the subclass hook valid, and only then calls processMessage. The
 * fetch goes through a ResponseFetcher built on the same crawler.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.services;

import com.torrotro.agatha.crawlers.bitbucketserver.BitbucketServerCrawler;
import com.torrotro.agatha.crawlers.bitbucketserver.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.bitbucketserver.components.ResponseFetcher;
import com.torrotro.agatha.crawlers.bitbucketserver.messages.BitbucketServerJobMessage;
import com.torrotro.agatha.crawlers.bitbucketserver.models.BaseEntity;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.impact.api.BaseCrawlerMessage;

public abstract class BaseEntityCrawl<T extends BitbucketServerJobMessage, E extends BaseEntity> extends BaseCrawlService<T> {

    protected final ResponseFetcher<BitbucketServerCrawler> responseFetcher;

    public BaseEntityCrawl(BitbucketServerCrawler crawler, T message, BaseCrawlerMessage dataMessage) {
        super(crawler, message, dataMessage);
        this.responseFetcher = new ResponseFetcher<>(crawler);
    }

    @Override
    public void execute() throws CrawlerWorkException {
        // The && order matters: valid may consult the crawler, so it runs only for messages that
        // passed the filter. The fetched result is not used here.
        if (isValidProjectRepoMessage() && valid()) processMessage();
    }

    /**
     * The default accepts every message; subclasses override it to skip the fetch.
     */
    protected boolean valid() {
        return true;
    }

    protected abstract CrawledDataWrappedResponse<E> processMessage() throws CrawlerWorkException;
}
