/*
 * Fetches one page of a repository's tags and queues a single-tag job for each tag that
 * isDateAfter reports as later than the crawler's oldest valid date. Each BitbucketTagJobMessage
 * carries the tag name, the target commit hash as its version and the tag's "self" link as its
 * URL. BitbucketTagCrawl later consumes these jobs. As a Paginated crawl, the class also supplies
 * newMessage, which copies this listing job onto nextURL.
 */
package com.torrotro.agatha.crawlers.bitbucket.services;

import com.torrotro.agatha.crawlers.bitbucket.BitbucketCrawler;
import com.torrotro.agatha.crawlers.bitbucket.messages.BitbucketJobMessage;
import com.torrotro.agatha.crawlers.bitbucket.messages.BitbucketTagJobMessage;
import com.torrotro.agatha.crawlers.bitbucket.messages.BitbucketTagsJobMessage;
import com.torrotro.agatha.crawlers.bitbucket.models.Tag;
import com.torrotro.agatha.crawlers.bitbucket.models.dtos.TagResponse;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.shared.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.shared.services.Paginated;
import com.torrotro.impact.api.BaseCrawlerMessage;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitbucketTagsCrawl extends BitbucketBaseCrawl<BitbucketTagsJobMessage, TagResponse> implements Paginated {

    private static final Logger logger = LoggerFactory.getLogger(BitbucketTagsCrawl.class);

    /**
     * Derives another listing job of the same class from the current one, pointed at nextURL.
     * Reflection failures become CrawlerWorkException.
     */
    protected BaseCrawlerMessage newMessage() throws CrawlerWorkException {
        try {
            BitbucketJobMessage dm = this.crawler.generateNewMessage(BitbucketTagsJobMessage.class, this.message)
                    .setUrl(nextURL);
            return createDataMessage(BitbucketTagsJobMessage.class.getSimpleName(), dm);
        } catch (IllegalAccessException | InstantiationException e) {
            throw new CrawlerWorkException(e);
        }
    }

    public BitbucketTagsCrawl(BitbucketCrawler crawler, BitbucketTagsJobMessage message, final BaseCrawlerMessage dataMessage) {
        super(crawler, message, dataMessage);
    }

    @Override
    protected CrawledDataWrappedResponse<TagResponse> processBitbucketMessage() throws CrawlerWorkException {
        logger.debug("Process BitbucketTagsJobMessage for team {} , repo {}", this.message.getTeamName(), this.message.getRepoName());
        CrawledDataWrappedResponse<TagResponse> response = this.responseFetcher.fetchEntity(TagResponse.class, this.message.crawlUrl());
        // Tag jobs are queued before the wrapped response is returned.
        handleResponse(response);
        return response;
    }

    private void handleResponse(CrawledDataWrappedResponse<TagResponse> response) throws CrawlerWorkException {
        TagResponse tagResponse = response.getEntity();

        // The count logged is the whole page, taken before the date filter, so it can be larger
        // than the number of jobs sent.
        logger.debug("Found {} PRs for team - {}, repo - {}", tagResponse.getValues().size(),this.message.getTeamName(),this.message.getRepoName());

        // The cutoff comes from the crawler on each call. Tags for which isDateAfter returns false
        // are dropped without a job, and the page order of the kept tags is preserved.
        List<Tag> tags = tagResponse.getValues().stream()
            .filter(t -> t.isDateAfter(this.crawler.getOldestValidDate()))
                .collect(Collectors.toList());

        // Sends run in order, and a CrawlerWorkException stops the remaining tags from being
        // queued.
        for (Tag tag : tags) {
            sendTagJobMessage(tag);
        }
    }


    private void sendTagJobMessage(Tag tag) throws CrawlerWorkException {
        try {
            // Unlike pull requests, a tag's version is the hash of its target commit, not a date,
            // so a tag moved to another commit gets a new version.
            BitbucketJobMessage dm = this.crawler.generateNewMessage(BitbucketTagJobMessage.class, this.message)
                    .setName(tag.getName())
                    .setVersion(tag.getTarget().getHash())
                    .setUrl(tag.linkFor("self"));

            this.crawler.sendCrawlerTaskMessage(createDataMessage(BitbucketTagJobMessage.class.getSimpleName(), dm));
        } catch (IllegalAccessException | InstantiationException e) {
            throw new CrawlerWorkException(e);
        }
    }
}
