/*
 * Crawls a single tag. processBitbucketMessage fetches the tag and passes it to handleResponse.
 * handleResponse converts the tag to a LabelUM with a TagConverter fixed to this job's team and
 * repo, then saves it through TagRepository. When save returns true, crawlCommit sends one commit
 * crawl built from the tag's "commits" link and its target commit. The TagsCrawl listing queues
 * these jobs.
 */
package com.torrotro.agatha.crawlers.bitbucket.services;

import com.google.common.collect.Maps;
import com.torrotro.agatha.crawlers.bitbucket.BitbucketCrawler;
import com.torrotro.agatha.crawlers.bitbucket.messages.BitbucketTagJobMessage;
import com.torrotro.agatha.crawlers.bitbucket.models.Tag;
import com.torrotro.agatha.crawlers.bitbucket.repository.TagRepository;
import com.torrotro.agatha.crawlers.bitbucket.transform.converters.TagConverter;
import com.torrotro.agatha.crawlers.bitbucket.transform.models.LabelUM;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.shared.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.shared.repository.KeyValueRepository;
import com.torrotro.agatha.crawlers.shared.transform.UMConverter;
import com.torrotro.agatha.crawlers.shared.transform.UMWrappedEntity;
import com.torrotro.impact.api.BaseCrawlerMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitbucketTagCrawl extends BitbucketBaseCrawl<BitbucketTagJobMessage, Tag> {

    private static final Logger logger = LoggerFactory.getLogger(BitbucketTagCrawl.class);

    private final UMConverter<LabelUM, Tag> converter;

    private final KeyValueRepository<LabelUM> repository;

    public BitbucketTagCrawl(BitbucketCrawler crawler, BitbucketTagJobMessage message, BaseCrawlerMessage dataMessage) {

        super(crawler, message, dataMessage);
        // Every tag converted by this instance is stamped with the LABEL type, these version and
        // plugin labels, and the message's team and repo.
        this.converter = new TagConverter("LABEL", "v1", "BitbucketCloudPlugin", "v1")
                .setTeam(message.getTeamName())
                .setRepo(message.getRepoName());
        this.repository = new TagRepository(crawler, dataMessage);
    }

    @Override
    protected CrawledDataWrappedResponse<Tag> processBitbucketMessage() throws CrawlerWorkException {
        logger.debug("Process BitbucketTagJobMessage for endpoint {}, tag - {}, - team {}, repo - {} ", this.message.getBaseUrl(),
                this.message.getName(), this.message.getTeamName(), this.message.getRepoName());
        CrawledDataWrappedResponse<Tag> response = this.responseFetcher.fetchEntity(Tag.class, this.message.crawlUrl());
        handleResponse(response.getEntity());
        // Returns null instead of the fetched response; all handling of the tag has already
        // happened inside handleResponse.
        return null;
    }

    private void handleResponse(Tag tag) throws CrawlerWorkException {
        logger.debug("Saving Tag {} in team - {}, repo - {}",tag.getName(),this.message.getTeamName(),this.message.getRepoName());

        // Convert to Universal Model
        UMWrappedEntity<LabelUM> umWrappedEntity = converter.convert(tag);
        // The boolean from save decides in crawlCommit whether any commit crawl is sent for this
        // tag.
        boolean crawlCommits = repository.save(umWrappedEntity);
        crawlCommit(crawlCommits, tag);
    }

    /**
     * Only the tag's target commit is passed along, paired with its fetch URL, so a true save
     * leads to exactly one crawlCommitMessage call.
     */
    private void crawlCommit(boolean crawlCommits, Tag tag) throws CrawlerWorkException {
        // if not Updated don't send Commit Jobs
        if (crawlCommits) {
            logger.debug("Pushing {} Tag commit depth jobs ", tag.getName());

            // Passes the tag's "commits" link and a single entry that maps the target hash to its
            // fetch URL.
            crawlCommitMessage(this.message, tag.linkFor("commits"), Maps.immutableEntry(tag.getTarget().getHash(), tag.getTarget().fetchUrl()));
       }
    }

}
