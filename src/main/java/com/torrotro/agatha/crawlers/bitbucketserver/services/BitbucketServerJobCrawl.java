/*
 * Top of the crawl tree: one page of the repository listing for an endpoint is fetched, and each
 * repository whose project key and slug pass filterProjectRepo is fanned out into four repo-scoped
 * job messages, while newMessage supplies the next page. Unlike the repo-level crawls, it is built
 * with no parent data message. Each child message is a copy of this message made by
 * crawler.generateNewMessage, then stamped with the repository's id, name and slug and its
 * project's id, key and name before being queued.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.services;

import com.torrotro.agatha.crawlers.bitbucketserver.BitbucketServerCrawler;
import com.torrotro.agatha.crawlers.bitbucketserver.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.bitbucketserver.messages.BitbucketServerBranchJobMessage;
import com.torrotro.agatha.crawlers.bitbucketserver.messages.BitbucketServerCommitsJobMessage;
import com.torrotro.agatha.crawlers.bitbucketserver.messages.BitbucketServerJobMessage;
import com.torrotro.agatha.crawlers.bitbucketserver.messages.BitbucketServerPullRequestsJobMessage;
import com.torrotro.agatha.crawlers.bitbucketserver.messages.BitbucketServerRepoJobMessage;
import com.torrotro.agatha.crawlers.bitbucketserver.messages.BitbucketServerTagsJobMessage;
import com.torrotro.agatha.crawlers.bitbucketserver.models.Repository;
import com.torrotro.agatha.crawlers.bitbucketserver.models.dtos.ReposResponse;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.impact.api.BaseCrawlerMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the main crawling logic for a BitbucketServerJobMessage.
 * Once the response is received, it splits the response to find each repository in the corresponding Bitbucket
 * project. Step along, it sends the corresponding messages of branches, commits, pull requests, and tags to
 * the crawling queue.
 */
public class BitbucketServerJobCrawl extends BasePaginatedCrawl<BitbucketServerJobMessage, ReposResponse> {

    private static final Logger logger = LoggerFactory.getLogger(BitbucketServerJobMessage.class);

    /**
     * The data message handed to the base class is null here, whereas every repo-level crawl in
     * this package receives one from its caller.
     */
    public BitbucketServerJobCrawl(BitbucketServerCrawler crawler, BitbucketServerJobMessage message) {
        super(crawler, message,null);
    }

    @Override
    protected BaseCrawlerMessage newMessage() throws CrawlerWorkException {
        try {
            BitbucketServerJobMessage bitbucketServerJobMessage
                = crawler.generateNewMessage(BitbucketServerJobMessage.class, message)
                .setLimit(message.getLimit())
                .setOffset(message.nextOffSet());
            return createDataMessage(message, BitbucketServerJobMessage.class.getSimpleName(), bitbucketServerJobMessage);
        } catch (IllegalAccessException | InstantiationException e) {
            throw new CrawlerWorkException(e);
        }
    }

    @Override
    protected CrawledDataWrappedResponse<ReposResponse> processMessage() throws CrawlerWorkException {
        logger.debug("Process BitbucketServerJobMessage for endpoint {}", message.getBaseUrl());
        CrawledDataWrappedResponse<ReposResponse> response
            = responseFetcher.fetchEntity(ReposResponse.class, message.url());
        handleResponse(response);
        return response;
    }

    /**
     * Repositories are visited in the order the page lists them. A repository rejected by
     * filterProjectRepo produces no messages at all.
     */
    private void handleResponse(CrawledDataWrappedResponse<ReposResponse> response) throws CrawlerWorkException {
        ReposResponse reposResponse = response.getEntity();
        logger.debug("Found {} repos in account {}", reposResponse.getValues().size(), crawler.getUsername());
        for (Repository r : reposResponse.getValues()) {
            if (filterProjectRepo(r.getProject().getKey(), r.getSlug())) {
                sendAllMessages(r);
            }
        }
    }

    /**
     * The four sends run in a fixed order: branches, commits, pull requests, tags. If one throws,
     * the later sends for this repository and for the rest of the page do not happen.
     */
    private void sendAllMessages(Repository r) throws CrawlerWorkException {
        sendMessage(r, BitbucketServerBranchJobMessage.class);
        sendMessage(r, BitbucketServerCommitsJobMessage.class);
        sendMessage(r, BitbucketServerPullRequestsJobMessage.class);
        sendMessage(r, BitbucketServerTagsJobMessage.class);
    }

    /**
     * One generic method serves all four job types, because each type is a
     * BitbucketServerRepoJobMessage. Reflection errors while building the message are wrapped as
     * CrawlerWorkException.
     */
    private <C extends BitbucketServerRepoJobMessage> void sendMessage(Repository r, Class<C> clazz)
        throws CrawlerWorkException {
        try {
            C dm = populateRepoProperties(crawler.generateNewMessage(clazz, message), r);
            crawler.sendCrawlerTaskMessage(createDataMessage(message,  clazz.getSimpleName(), dm));
        } catch (IllegalAccessException | InstantiationException e) {
            throw new CrawlerWorkException(e);
        }
    }

    /**
     * Mutates the given message and returns the same instance so it can be used inline. The
     * project key and repo slug set here are what the repo-level crawls read for their logging and
     * converters.
     */
    private <C extends BitbucketServerRepoJobMessage> C populateRepoProperties(C m, Repository r) {
        m.setRepoId(r.getId())
            .setRepoName(r.getName())
            .setRepoSlug(r.getSlug())
            .setProjectId(r.getProject().getId())
            .setProjectKey(r.getProject().getKey())
            .setProjectName(r.getProject().getName());
        return m;
    }

}
