/*
 * Template for crawl jobs that walk a paginated endpoint, one page per message. execute filters
 * the message and lets the subclass fetch and handle one page. When that page reports more data,
 * execute sends a single follow-up message built by newMessage, so pages are chained job by job.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.services;

import com.torrotro.agatha.crawlers.bitbucketserver.BitbucketServerCrawler;
import com.torrotro.agatha.crawlers.bitbucketserver.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.bitbucketserver.components.ResponseFetcher;
import com.torrotro.agatha.crawlers.bitbucketserver.messages.BitbucketServerJobMessage;
import com.torrotro.agatha.crawlers.bitbucketserver.models.dtos.Response;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.impact.api.BaseCrawlerMessage;

public abstract class BasePaginatedCrawl<T extends BitbucketServerJobMessage, R extends Response> extends BaseCrawlService<T> {

    protected final ResponseFetcher<BitbucketServerCrawler> responseFetcher;

    public BasePaginatedCrawl(BitbucketServerCrawler crawler, T message, BaseCrawlerMessage dataMessage) {
        super(crawler, message, dataMessage);
        this.responseFetcher = new ResponseFetcher<>(crawler);
    }

    @Override
    public void execute() throws CrawlerWorkException {
        // A filtered-out message neither fetches nor schedules a next page.
        if (!isValidProjectRepoMessage()) return;
        CrawledDataWrappedResponse<R> r = processMessage();
        // processMessage must return a response with a non-null entity. A page whose hasNext is
        // false ends the chain.
        if (r.getEntity().hasNext()) {
            crawler.sendCrawlerTaskMessage(newMessage());
        }
    }

    protected abstract BaseCrawlerMessage newMessage() throws CrawlerWorkException;

    protected abstract CrawledDataWrappedResponse<R> processMessage() throws CrawlerWorkException;
}
