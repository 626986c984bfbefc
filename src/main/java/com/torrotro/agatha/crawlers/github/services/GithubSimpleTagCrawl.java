/*
 * Crawls a single commit named by the job message and stores it as a simple-tag label.
 * processGithubMessage fetches the commit and passes it to handleResponse. handleResponse skips
 * commits that isValidCommit rejects, converts the rest with SimpleTagConverter into a LabelUM,
 * and saves it through LabelRepository. The save result is ignored, so this crawl never sends
 * follow-up messages.
 */
package com.torrotro.agatha.crawlers.github.services;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.github.GithubCrawler;
import com.torrotro.agatha.crawlers.github.components.GithubResponseFetcher;
import com.torrotro.agatha.crawlers.github.messages.GithubSimpleTagJobMessage;
import com.torrotro.agatha.crawlers.github.models.Commit;
import com.torrotro.agatha.crawlers.github.repository.LabelRepository;
import com.torrotro.agatha.crawlers.github.transform.converters.SimpleTagConverter;
import com.torrotro.agatha.crawlers.github.transform.models.LabelUM;
import com.torrotro.agatha.crawlers.shared.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.shared.repository.KeyValueRepository;
import com.torrotro.agatha.crawlers.shared.transform.UMConverter;
import com.torrotro.agatha.crawlers.shared.transform.UMWrappedEntity;
import com.torrotro.impact.api.BaseCrawlerMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GithubSimpleTagCrawl extends GithubBaseCrawl<GithubSimpleTagJobMessage, Commit> {
    private static final Logger logger = LoggerFactory.getLogger(GithubSimpleTagCrawl.class);
    private final UMConverter<LabelUM, Commit> converter;
    private final KeyValueRepository<LabelUM> repository;

    public GithubSimpleTagCrawl(GithubCrawler crawler, GithubSimpleTagJobMessage message, BaseCrawlerMessage dataMessage) {
        super(crawler, message, dataMessage, new GithubResponseFetcher(crawler));

        // Besides the organization and repository, the converter receives the message id, which
        // the log lines report as the commit.
        converter = new SimpleTagConverter("GithubPlugin", "v1", "LABEL", "v1")
                .setOrganization(message.getOrgName())
                .setRepo(message.getRepoName())
                .setId(message.getId());

        // The repository is tied to this crawler and the incoming data message.
        repository = new LabelRepository(crawler, dataMessage);
    }

    @Override
    protected CrawledDataWrappedResponse<Commit> processGithubMessage() throws CrawlerWorkException {
        logger.debug("Process GithubSimpleTagJobMessage for endpoint {} - commit - {}, org {}, repo - {}",
                message.getBaseUrl(), message.getId(), message.getOrgName(), message.getRepoName());

        CrawledDataWrappedResponse<Commit> crawledDataWrappedResponse = getResponseFetcher()
                .fetchEntity(Commit.class, message.url());

        // The response is handled before it is returned.
        handleResponse(crawledDataWrappedResponse.getEntity());

        return crawledDataWrappedResponse;
    }

    private void handleResponse(Commit c) throws CrawlerWorkException {
        // A rejected commit is skipped without saving or logging, but processGithubMessage still
        // returns the fetched response.
        if (!isValidCommit(c)) return;

        logger.debug("Saving simple tag - {} in project - {}, repo - {}", message.getId(), message.getOrgName(),
                message.getRepoName());

        UMWrappedEntity<LabelUM> umWrappedEntity = converter.convert(c);

        // The boolean result of save is not used here, unlike in the tag and pull-request crawls.
        repository.save(umWrappedEntity);
    }
}
