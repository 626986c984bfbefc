/*
 * Top of the crawl chain. It fetches a page of repositories for the account and keeps those that
 * pass the filter read from the TRAVIS_REPOS environment setting. It then sends one
 * TravisBuildsMessage per kept repository. processTravisMessage fetches from a URL built from the
 * message, and handleResponse filters the list and passes each repository to handleRepo. Because
 * the class is Paginated, the base class sets nextURL from the repository page, and newMessage
 * builds the next TravisJobMessage with the same limit and that URL.
 */
package com.torrotro.agatha.crawlers.travis.services;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.shared.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.shared.services.Paginated;
import com.torrotro.agatha.crawlers.travis.TravisCrawler;
import com.torrotro.agatha.crawlers.travis.TravisURLHelper;
import com.torrotro.agatha.crawlers.travis.components.TravisResponseFetcher;
import com.torrotro.agatha.crawlers.travis.messages.TravisBuildsMessage;
import com.torrotro.agatha.crawlers.travis.messages.TravisJobMessage;
import com.torrotro.agatha.crawlers.travis.models.Repository;
import com.torrotro.agatha.crawlers.travis.models.dtos.ReposResponse;
import com.torrotro.impact.api.BaseCrawlerMessage;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TravisJobCrawl extends TravisBaseCrawl<TravisJobMessage, ReposResponse> implements Paginated {

    private static final Logger logger = LoggerFactory.getLogger(TravisJobCrawl.class);
    /**
     * Built once per instance, when the field initialiser runs. The inherited filter method then
     * checks each repository name against it.
     */
    private final List<String> reposFilter = filterFromEnvironment("TRAVIS_REPOS");

    public TravisJobCrawl(TravisCrawler crawler, TravisJobMessage message, BaseCrawlerMessage crawlerDataMessage) {
        super(crawler, message, crawlerDataMessage, new TravisResponseFetcher(crawler));
    }

    /**
     * The next-page message keeps the current limit and points at nextURL, which is null unless
     * the last response reported a next page.
     */
    protected BaseCrawlerMessage newMessage() throws CrawlerWorkException {
        try {
            TravisJobMessage dm = crawler.generateNewMessage(TravisJobMessage.class, message)
                    .setLimit(message.getLimit())
                    .setUrl(nextURL);
            return createDataMessage(TravisJobMessage.class.getSimpleName(), dm);
        } catch (IllegalAccessException | InstantiationException e) {
            throw new CrawlerWorkException(e);
        }
    }

    /**
     * Fetch Data from API
     */
    @Override
    protected CrawledDataWrappedResponse<ReposResponse> processTravisMessage() throws CrawlerWorkException {
        logger.debug("Process TravisJobMessage for endpoint - {}", crawler.getEndpoint());
        CrawledDataWrappedResponse<ReposResponse> response = getResponseFetcher().fetchEntity(ReposResponse.class, TravisURLHelper.reposUrl(message));
        handleResponse(response.getEntity());
        return response;
    }

    /**
     * Publish a TravisBuildsMessage for each repository matching the filter
     *
     * @param response repositories response
     */
    private void handleResponse(ReposResponse response) throws CrawlerWorkException {
        // An empty repository list sends nothing and skips the log line.
        if (!response.getRepositories().isEmpty()) {
            List<Repository> filteredRepos = response.getRepositories().stream()
                    .filter(r -> filter(reposFilter, r.getName()))
                    .collect(Collectors.toList());
            // The logged count is taken after filtering, so excluded repositories are not counted.
            logger.debug("Found {} repos in account {}", filteredRepos.size(), message.getUserName());
            // One message per repository, sent in order. An exception stops the loop, so later
            // repositories are not sent.
            for (Repository repo : filteredRepos) {
                handleRepo(repo);
            }
        }
    }

    private void handleRepo(Repository repo) throws CrawlerWorkException {
        try {
            TravisBuildsMessage dm = populateRepoAttributes(crawler.generateNewMessage(TravisBuildsMessage.class, message), repo);
            crawler.sendCrawlerTaskMessage(createDataMessage(TravisBuildsMessage.class.getSimpleName(), dm));
        } catch (IllegalAccessException | InstantiationException e) {
            throw new CrawlerWorkException(e);
        }
    }

    private TravisBuildsMessage populateRepoAttributes(TravisBuildsMessage buildsMessage, Repository repo) {
        // Only the repository name, id and self URL are set. Every other field comes from the
        // message the crawler generated from the current one.
        buildsMessage.setRepoName(repo.getName()).setRepoId(repo.getId()).setSelfUrl(repo.getSelfUrl());
        return buildsMessage;
    }

}
