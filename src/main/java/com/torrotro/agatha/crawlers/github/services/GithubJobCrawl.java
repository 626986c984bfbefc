/*
 * Crawls one page of an account's repository list and fans the work out per repository.
 * processGithubMessage fetches the page through the response fetcher, and handleResponse keeps
 * only the repositories whose names pass the GITHUB_REPOS filter. For each kept repository,
 * sendAllMessages queues four follow-up jobs, for branches, commits, tags and pull requests. Each
 * job message is generated from the current job message and then given the repository's id, name
 * and owner name. newMessage builds the message for the next page of the same listing, keeping the
 * same limit.
 */
package com.torrotro.agatha.crawlers.github.services;

import com.fasterxml.jackson.core.type.TypeReference;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.github.GithubCrawler;
import com.torrotro.agatha.crawlers.github.components.GithubResponseFetcher;
import com.torrotro.agatha.crawlers.github.messages.GithubBranchJobMessage;
import com.torrotro.agatha.crawlers.github.messages.GithubCommitsJobMessage;
import com.torrotro.agatha.crawlers.github.messages.GithubJobMessage;
import com.torrotro.agatha.crawlers.github.messages.GithubPullRequestsJobMessage;
import com.torrotro.agatha.crawlers.github.messages.GithubRepoJobMessage;
import com.torrotro.agatha.crawlers.github.messages.GithubTagsJobMessage;
import com.torrotro.agatha.crawlers.github.models.Repository;
import com.torrotro.agatha.crawlers.github.models.dtos.CollectionResponse;
import com.torrotro.agatha.crawlers.shared.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.shared.services.Paginated;
import com.torrotro.impact.api.BaseCrawlerMessage;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GithubJobCrawl extends GithubBaseCrawl<GithubJobMessage, CollectionResponse<Repository>> implements Paginated {

    private static final Logger logger = LoggerFactory.getLogger(GithubJobCrawl.class);
    /**
     * Field initializers run after the superclass constructor returns, so this list is read once
     * per instance; handleResponse tests every repository name against it.
     */
    protected final List<String> repoFilter = filters("GITHUB_REPOS");

    public GithubJobCrawl(GithubCrawler crawler, GithubJobMessage message) {
        // Passes null as the data message, while the per-repository crawls below receive one.
        super(crawler, message, null, new GithubResponseFetcher(crawler));
    }

    @Override
    protected BaseCrawlerMessage newMessage() throws CrawlerWorkException {
        try {
            GithubJobMessage msg = crawler.generateNewMessage(GithubJobMessage.class, message);
            // The copy keeps the current page size, and nextPage supplies the page number, so the
            // new message requests the following page of the same listing.
            msg.setLimit(message.getLimit()).setPage(message.nextPage());
            return createDataMessage(GithubJobMessage.class.getSimpleName(), msg);
        } catch (IllegalAccessException | InstantiationException e) {
            throw new CrawlerWorkException(e);
        }
    }

    @Override
    protected CrawledDataWrappedResponse<CollectionResponse<Repository>> processGithubMessage() throws CrawlerWorkException {
        logger.debug("Process GithubJobMessage for Url {}.", message.getBaseUrl());
        // The anonymous TypeReference subclass keeps the full generic type List<Repository> for
        // Jackson, which a plain class literal cannot express.
        CrawledDataWrappedResponse<CollectionResponse<Repository>> crawledDataWrappedResponse = getResponseFetcher().fetchEntities(new TypeReference<List<Repository>>() {
        }, message.url());
        // Follow-up messages are all sent before the response is returned to the caller.
        handleResponse(crawledDataWrappedResponse.getEntity());
        return crawledDataWrappedResponse;
    }

    private void handleResponse(CollectionResponse<Repository> response) throws CrawlerWorkException {
        // An empty page logs 0 and sends no messages.
        logger.debug("Found {} repos in account {}", response.getResults().size(), crawler.getUsername());
        List<Repository> results = response.getResults();

        // Only repositories for which filter returns true for their name are kept; the rest are
        // dropped without a log line.
        List<Repository> filteredResults = results.stream().filter(r -> filter(repoFilter, r.getName())).collect(Collectors.toList());

        for (Repository r : filteredResults) {
            sendAllMessages(r);
        }
    }

    private void sendAllMessages(Repository r) throws CrawlerWorkException {
        // Four messages are sent per repository in this order. An exception from any of them stops
        // the remaining sends for this repository and for every later one.
        sendMessage(r, GithubBranchJobMessage.class);
        sendMessage(r, GithubCommitsJobMessage.class);
        sendMessage(r, GithubTagsJobMessage.class);
        sendMessage(r, GithubPullRequestsJobMessage.class);
    }

    private <C extends GithubRepoJobMessage> void sendMessage(Repository r, Class<C> clazz) throws CrawlerWorkException {
        try {
            // The new message is derived from the current job message, and the repository fields
            // are set before it is wrapped and sent.
            C msg = populateRepoProperties(crawler.generateNewMessage(clazz, message), r);
            crawler.sendCrawlerTaskMessage(createDataMessage(clazz.getSimpleName(), msg));
        } catch (IllegalAccessException | InstantiationException e) {
            // Reflective creation failures are wrapped so callers only handle
            // CrawlerWorkException.
            throw new CrawlerWorkException(e);
        }
    }

    private <C extends GithubRepoJobMessage> C populateRepoProperties(C m, Repository r) {
        // The setters chain on the same message. The owner's name is stored as the organization
        // name.
        m.setRepoId(r.getId()).setRepoName(r.getName()).setRepoId(r.getId()).setOrgName(r.getOwner().getName());
        return m;
    }

}
