/*
 * Crawls a single pull request, collects the SHA of every commit in it, stores it, and can trigger
 * deeper commit crawls. processGithubMessage fetches the pull request, and handleResponse then
 * calls enrichPR and savePR in that order. enrichPR pages through the pull request's commits
 * endpoint and writes the SHAs onto the pull request. savePR converts the result to a
 * PullRequestUM and saves it, and it sends commit-depth job messages only when the save returns
 * true. The converter and repository are built once per instance from the job and data messages.
 */
package com.torrotro.agatha.crawlers.github.services;

import com.fasterxml.jackson.core.type.TypeReference;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.github.GithubCrawler;
import com.torrotro.agatha.crawlers.github.GithubUrlHelper;
import com.torrotro.agatha.crawlers.github.components.GithubConstants;
import com.torrotro.agatha.crawlers.github.components.GithubResponseFetcher;
import com.torrotro.agatha.crawlers.github.messages.GithubPullRequestJobMessage;
import com.torrotro.agatha.crawlers.github.models.PullRequest;
import com.torrotro.agatha.crawlers.github.models.Sha;
import com.torrotro.agatha.crawlers.github.models.dtos.CollectionResponse;
import com.torrotro.agatha.crawlers.github.repository.PullRequestRepository;
import com.torrotro.agatha.crawlers.github.transform.converters.PullRequestConverter;
import com.torrotro.agatha.crawlers.github.transform.models.PullRequestUM;
import com.torrotro.agatha.crawlers.shared.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.shared.repository.KeyValueRepository;
import com.torrotro.agatha.crawlers.shared.transform.UMConverter;
import com.torrotro.agatha.crawlers.shared.transform.UMWrappedEntity;
import com.torrotro.impact.api.BaseCrawlerMessage;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GithubPullRequestCrawl extends GithubBaseCrawl<GithubPullRequestJobMessage, PullRequest> {
    private static final Logger logger = LoggerFactory.getLogger(GithubPullRequestCrawl.class);
    private final UMConverter<PullRequestUM, PullRequest> converter;
    private final KeyValueRepository<PullRequestUM> repository;

    public GithubPullRequestCrawl(GithubCrawler crawler,
                                  GithubPullRequestJobMessage message,
                                  BaseCrawlerMessage dataMessage) {
        super(crawler, message, dataMessage, new GithubResponseFetcher(crawler));

        // The converter is bound to the message's organization and repository, so every converted
        // pull request carries them.
        converter = new PullRequestConverter(
                "GithubPlugin", "v1",
                "PULL_REQUEST", "v1").setOrganization(message.getOrgName()).setRepo(message.getRepoName());

        // The repository is tied to this crawler and the incoming data message.
        repository = new PullRequestRepository(crawler, dataMessage);
    }

    @Override
    protected CrawledDataWrappedResponse<PullRequest> processGithubMessage() throws CrawlerWorkException {
        logger.debug("Process GithubPullRequestJobMessage for endpoint {} - pull request - {}, org {}, repo - {}",
                message.getBaseUrl(), message.getNumber(), message.getOrgName(), message.getRepoName());

        CrawledDataWrappedResponse<PullRequest> crawledDataWrappedResponse = getResponseFetcher()
                .fetchEntity(PullRequest.class, message.url());

        handleResponse(crawledDataWrappedResponse.getEntity());

        return crawledDataWrappedResponse;
    }

    private void handleResponse(PullRequest pullRequest) throws CrawlerWorkException {
        // The order matters because savePR reads getCommitShas, which is only filled in by
        // enrichPR.
        enrichPR(pullRequest);
        savePR(pullRequest);
    }

    private void enrichPR(PullRequest pullRequest) throws CrawlerWorkException {
        // Pages are 1-based. page++ uses the current value and then advances it, so the first
        // request asks for page 1, the second for page 2, and so on.
        int page = 1;
        List<String> allCommitIds = new ArrayList<>();
        boolean runLoop = true;
        // At least one request is always made. The loop stops only when a response reports no next
        // page, and a page with no results does not end it.
        while (runLoop) {
            URL pullRequestCommitsURL = GithubUrlHelper.pullRequestCommitsURL(message.getBaseUrl(), GithubConstants.MAX_PAGE_LIMIT, page++,
                    message.getOrgName(), message.getRepoName(), String.valueOf(message.getNumber()));

            CrawledDataWrappedResponse<CollectionResponse<Sha>> response = getResponseFetcher().fetchEntities(new TypeReference<List<Sha>>() {
            }, pullRequestCommitsURL);

            List<Sha> shas = response.getEntity().getResults();
            // SHAs are appended in page order and duplicates are kept.
            allCommitIds.addAll(shas.stream().map(Sha::getSha).collect(Collectors.toList()));
            runLoop = response.getEntity().hasNext();
        }
        // The collected list replaces any commit SHAs already on the pull request.
        pullRequest.setCommitShas(allCommitIds);
    }

    private void savePR(PullRequest pullRequest) throws CrawlerWorkException {
        logger.debug("Saving pull request {} in project - {}, repo - {}", pullRequest.getNumber(), message.getOrgName(),
                message.getRepoName());

        UMWrappedEntity<PullRequestUM> umWrappedEntity = converter.convert(pullRequest);

        // The boolean returned by save alone decides whether commit crawls are started.
        boolean crawlCommits = repository.save(umWrappedEntity);

        if (crawlCommits) {
            // Copying into a HashSet drops duplicate SHAs and does not keep their order.
            sendCommitDepthJobMessages(message, new HashSet<>(pullRequest.getCommitShas()));
        }
    }
}
