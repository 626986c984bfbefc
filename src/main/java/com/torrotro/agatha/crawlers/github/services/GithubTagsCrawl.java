/*
 * Runs one tags job. processGithubMessage fetches the tag refs for the job's url through
 * GithubResponseFetcher. sendMessage then turns each ref into a new job message derived from the
 * current one and hands it to the crawler. Last, the fetched response is returned to the base
 * crawl. A failure to build a message ends the loop with a CrawlerWorkException, so refs already
 * sent stay queued while the later ones are not.
 */
package com.torrotro.agatha.crawlers.github.services;

import com.fasterxml.jackson.core.type.TypeReference;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.github.GithubCrawler;
import com.torrotro.agatha.crawlers.github.components.GithubResponseFetcher;
import com.torrotro.agatha.crawlers.github.messages.GithubSimpleTagJobMessage;
import com.torrotro.agatha.crawlers.github.messages.GithubTagJobMessage;
import com.torrotro.agatha.crawlers.github.messages.GithubTagsJobMessage;
import com.torrotro.agatha.crawlers.github.models.Tag;
import com.torrotro.agatha.crawlers.github.models.dtos.CollectionResponse;
import com.torrotro.agatha.crawlers.shared.components.CrawledDataWrappedResponse;
import com.torrotro.impact.api.BaseCrawlerMessage;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a repository's tag refs, all in one answer (the refs list is not paged), and queues one
 * job per tag: a tag job for a ref to an annotated tag object, a simple tag job for a ref straight
 * to a commit.
 */
public class GithubTagsCrawl extends GithubBaseCrawl<GithubTagsJobMessage, CollectionResponse<Tag>> {
    private static final Logger logger = LoggerFactory.getLogger(GithubTagsCrawl.class);
    /**
     * Cut off the full ref name to get the bare tag name. For example, "refs/tags/v1.0" minus its
     * first 10 characters gives "v1.0".
     */
    private static final String TAG_REF_PREFIX = "refs/tags/";

    public GithubTagsCrawl(GithubCrawler crawler, GithubTagsJobMessage message, BaseCrawlerMessage dataMessage) {
        super(crawler, message, dataMessage, new GithubResponseFetcher(crawler));
    }

    @Override
    protected CrawledDataWrappedResponse<CollectionResponse<Tag>> processGithubMessage() throws CrawlerWorkException {
        logger.debug("Process GithubTagsJobMessage for endpoint {} - org {}, repo - {} ", message.getBaseUrl(),
                message.getOrgName(), message.getRepoName());

        // The answer is read as a List<Tag> and comes back wrapped as a CollectionResponse inside
        // the crawled data.
        CrawledDataWrappedResponse<CollectionResponse<Tag>> crawledDataWrappedResponse = getResponseFetcher()
                .fetchEntities(new TypeReference<List<Tag>>() {
                }, message.url());

        for (Tag ref : crawledDataWrappedResponse.getEntity().getResults()) {
            sendMessage(ref);
        }
        return crawledDataWrappedResponse;
    }

    private void sendMessage(Tag ref) throws CrawlerWorkException {
        try {
            BaseCrawlerMessage msg;
            // A ref to an annotated tag points at a tag object, and that object's sha becomes the
            // new job's id. Any other object type takes the simple tag path.
            if ("tag".equals(ref.getObject().getType())) {
                msg = createDataMessage(GithubTagJobMessage.class.getSimpleName(),
                        crawler.generateNewMessage(GithubTagJobMessage.class, message).setId(ref.getObject().getSha()));
            } else {
                // For a simple tag, the id is the tag name and the object's sha is passed along as
                // the commit sha.
                msg = createDataMessage(GithubSimpleTagJobMessage.class.getSimpleName(),
                        crawler.generateNewMessage(GithubSimpleTagJobMessage.class, message)
                                .setId(ref.getRef().substring(TAG_REF_PREFIX.length()))
                                .setCommitSha(ref.getObject().getSha()));
            }
            crawler.sendCrawlerTaskMessage(msg);
        } catch (IllegalAccessException | InstantiationException e) {
            throw new CrawlerWorkException(e);
        }
    }
}
