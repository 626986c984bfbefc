/*
 * Pages through a repository's tags, converts each to a LabelUM and saves it, then sends commit
 * depth jobs for the latest commits of the tags that were saved. The save result also acts as a
 * stop signal: handling of the page ends at the first tag whose save returns false. newMessage
 * builds the next-page message the same way the other list crawls do.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.services;

import com.torrotro.agatha.crawlers.bitbucketserver.BitbucketServerCrawler;
import com.torrotro.agatha.crawlers.bitbucketserver.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.bitbucketserver.messages.BitbucketServerJobMessage;
import com.torrotro.agatha.crawlers.bitbucketserver.messages.BitbucketServerTagsJobMessage;
import com.torrotro.agatha.crawlers.bitbucketserver.models.Tag;
import com.torrotro.agatha.crawlers.bitbucketserver.models.dtos.TagsResponse;
import com.torrotro.agatha.crawlers.bitbucketserver.repository.KeyValueRepository;
import com.torrotro.agatha.crawlers.bitbucketserver.repository.LabelRepository;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.converters.LabelConverter;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.converters.UMConverter;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.models.LabelUM;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.models.UMWrappedEntity;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.impact.api.BaseCrawlerMessage;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitbucketServerTagsCrawl extends BasePaginatedCrawl<BitbucketServerTagsJobMessage, TagsResponse> {

    private static final Logger logger = LoggerFactory.getLogger(BitbucketServerTagsCrawl.class);

    private final UMConverter<LabelUM, Tag> converter;
    private final KeyValueRepository<LabelUM> repository;

    public BitbucketServerTagsCrawl(BitbucketServerCrawler crawler, BitbucketServerTagsJobMessage message,
        BaseCrawlerMessage dataMessage) {
        super(crawler, message , dataMessage);
        // The label converter gets fixed source and entity labels and is scoped to this message's
        // project key and repo slug.
        converter = new LabelConverter("BitbucketServerPlugin", "v1", "LABEL", "v1")
            .setProject(message.getProjectKey())
            .setRepo(message.getRepoSlug());
        repository = new LabelRepository(crawler, dataMessage);
    }

    @Override
    protected BaseCrawlerMessage newMessage() throws CrawlerWorkException {
        try {
            BitbucketServerJobMessage dm
                = crawler.generateNewMessage(BitbucketServerTagsJobMessage.class, message)
                .setLimit(message.getLimit())
                .setOffset(message.nextOffSet());
            return createDataMessage(message, BitbucketServerTagsJobMessage.class.getSimpleName(), dm);
        } catch (IllegalAccessException | InstantiationException e) {
            throw new CrawlerWorkException(e);
        }
    }

    @Override
    protected CrawledDataWrappedResponse<TagsResponse> processMessage() throws CrawlerWorkException {
        logger.debug("Process BitbucketServerTagsJobMessage for endpoint {}" ,message.getBaseUrl());
        CrawledDataWrappedResponse<TagsResponse> response = responseFetcher.fetchEntity(TagsResponse.class, message.url());
        handleResponse(response);
        return response;
    }

    private void handleResponse(CrawledDataWrappedResponse<TagsResponse> response) throws CrawlerWorkException {
        TagsResponse tagsResponse = response.getEntity();
        logger.debug("Found {} tags in account {}", tagsResponse.getValues().size(), crawler.getUsername());
        // The initial capacity comes from the response's size field and is only a sizing hint. The
        // set grows past it if needed and merges tags that share a latest commit.
        Set<String> commits = new HashSet<>(response.getEntity().getSize());
        for (Tag tag : tagsResponse.getValues()) {
            // The first false from saveTag ends the loop: that tag's commit is skipped and later
            // tags on the page are neither saved nor collected, but commits gathered before it are
            // still sent. For tags t1, t2, t3 whose saves return true then false, only t1's latest
            // commit is sent and t3 is never saved.
            boolean crawlCommit = saveTag(tag);
            if (!crawlCommit) {
                break;
            }
            commits.add(tag.getLatestCommit());
        }
        // Runs even when the set is empty, for example when the first tag's save returns false.
        sendCommitDepthJobMessages(message, commits);
    }

    /**
     * Returns the repository's save result unchanged; handleResponse uses it both to collect the
     * commit and to decide whether to go on.
     */
    private boolean saveTag(Tag tag) throws CrawlerWorkException {
        logger.debug("Saving label {} in project - {}, repo - {}", tag.getId(), message.getProjectKey(), message.getRepoSlug());
        UMWrappedEntity<LabelUM> umWrappedEntity = converter.convert(tag);
        return repository.save(umWrappedEntity);
    }

}
