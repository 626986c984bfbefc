/*
 * Fetches one page of a team's repository listing, keeps the repositories whose names pass the
 * BITBUCKET_REPOS filter, and for each one sends four crawl task messages: branches, commits, pull
 * requests and tags. processBitbucketMessage fetches the RepoResponse from the message's crawl URL
 * and passes its entity to handleResponse, which filters and calls sendAllMessages per repository.
 * sendMessage derives each new message from the current team message, copies in the repository's
 * identity and the target URL, and hands it to the crawler. newMessage separately builds another
 * team message of the same kind aimed at nextURL.
 */
package com.torrotro.agatha.crawlers.bitbucket.services;

import com.torrotro.agatha.crawlers.bitbucket.BitbucketCrawler;
import com.torrotro.agatha.crawlers.bitbucket.BitbucketUrlHelper;
import com.torrotro.agatha.crawlers.bitbucket.messages.BitbucketBranchJobMessage;
import com.torrotro.agatha.crawlers.bitbucket.messages.BitbucketCommitsJobMessage;
import com.torrotro.agatha.crawlers.bitbucket.messages.BitbucketJobMessage;
import com.torrotro.agatha.crawlers.bitbucket.messages.BitbucketPRsJobMessage;
import com.torrotro.agatha.crawlers.bitbucket.messages.BitbucketRepoJobMessage;
import com.torrotro.agatha.crawlers.bitbucket.messages.BitbucketTagsJobMessage;
import com.torrotro.agatha.crawlers.bitbucket.messages.BitbucketTeamJobMessage;
import com.torrotro.agatha.crawlers.bitbucket.models.Repository;
import com.torrotro.agatha.crawlers.bitbucket.models.dtos.RepoResponse;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.shared.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.shared.services.Paginated;
import com.torrotro.impact.api.BaseCrawlerMessage;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitbucketTeamCrawl extends BitbucketBaseCrawl<BitbucketTeamJobMessage, RepoResponse> implements Paginated {
    private static final Logger logger = LoggerFactory.getLogger(BitbucketTeamCrawl.class);
    /**
     * Read once per instance from the BITBUCKET_REPOS setting and applied only to repository names
     * in handleResponse.
     */
    protected final List<String> repoFilter = filters("BITBUCKET_REPOS");

    public BitbucketTeamCrawl(BitbucketCrawler bitbucketCrawler, BitbucketTeamJobMessage bitbucketTeamJobMessage,
                              BaseCrawlerMessage baseCrawlerMessage) {
        super(bitbucketCrawler, bitbucketTeamJobMessage, baseCrawlerMessage);
    }

    /**
     * Copies the current team message through generateNewMessage and points it at nextURL.
     * Reflection failures from creating the message are wrapped in CrawlerWorkException.
     */
    protected BaseCrawlerMessage newMessage() throws CrawlerWorkException {
        try {
            BitbucketJobMessage dm = crawler.generateNewMessage(BitbucketTeamJobMessage.class,
                    message).setUrl(nextURL);

            return createDataMessage(BitbucketTeamJobMessage.class.getSimpleName(), dm);
        } catch (IllegalAccessException | InstantiationException e) {
            throw new CrawlerWorkException(e);
        }
    }

    @Override
    protected CrawledDataWrappedResponse<RepoResponse> processBitbucketMessage() throws CrawlerWorkException {
        logger.debug("Process BitbucketTeamJobMessage for Team - {}.", message.getTeamName());
        // The entity is handled before the wrapper is returned, so all follow-up messages for this
        // page are sent first. A failure while sending propagates out, and the wrapper is then not
        // returned.
        final CrawledDataWrappedResponse<RepoResponse> crawledDataWrappedResponse = responseFetcher.fetch(RepoResponse.class,
                message.crawlUrl());
        handleResponse(crawledDataWrappedResponse.getEntity());
        return crawledDataWrappedResponse;
    }

    private void handleResponse(RepoResponse repoResponse) throws CrawlerWorkException {
        // getValues() must not be null here. The logged count is taken before filtering, so it can
        // exceed the number of repositories that get messages.
        logger.debug("Found {} repos in team {}", repoResponse.getValues().size(), message.getTeamName());
        final List<Repository> results = repoResponse.getValues();

        final List<Repository> filteredResults = results.stream()
                .filter(r -> filter(repoFilter, r.getName())).collect(Collectors.toList());

        // Repositories are handled in list order. If sending throws for one repository, the loop
        // stops, and messages already sent for earlier repositories stay sent.
        for (Repository r : filteredResults) {
            sendAllMessages(r);
        }
    }

    private void sendAllMessages(final Repository repo) throws CrawlerWorkException {
        sendMessage(repo, BitbucketBranchJobMessage.class, repo.linkFor("branches"));
        sendMessage(repo, BitbucketCommitsJobMessage.class, repo.linkFor("commits"));
        // Only the pull-request URL is rewritten, through allPRsUrl with the crawler's oldest
        // valid date. The other three use the repository link unchanged.
        sendMessage(repo, BitbucketPRsJobMessage.class, BitbucketUrlHelper.allPRsUrl(repo.linkFor("pullrequests"),
                crawler.getOldestValidDate()));
        sendMessage(repo, BitbucketTagsJobMessage.class, repo.linkFor("tags"));
    }

    private <C extends BitbucketRepoJobMessage> void sendMessage(final Repository repo, final Class<C> clazz, final
    String url) throws CrawlerWorkException {
        try {
            // The repository fields are set first, then the entity URL, all on the same instance
            // that is wrapped and sent.
            BitbucketJobMessage dm = populateRepoProperties(crawler.generateNewMessage(clazz,
                    message), repo).setEntityUrl(url);

            crawler.sendCrawlerTaskMessage(createDataMessage(clazz.getSimpleName(), dm));
        } catch (IllegalAccessException | InstantiationException e) {
            throw new CrawlerWorkException(e);
        }
    }

    /**
     * Mutates the given message in place and returns that same instance so calls can be chained.
     */
    private <C extends BitbucketRepoJobMessage> C populateRepoProperties(final C m, final Repository repo) {
        m.setRepoId(repo.getUuid())
                .setRepoName(repo.getName())
                .setRepoFullName(repo.getFullName());

        return m;
    }
}
