/*
 * Crawls a single tag, stores it as a label, and can start a crawl of the commit it points to.
 * processGithubMessage fetches the tag and passes it to handleResponse. handleResponse converts
 * the tag with LabelConverter into a LabelUM, bound to the message's organization and repository,
 * and saves it through LabelRepository. When the save returns true, it sends commit-depth job
 * messages for the SHA of the tag's object.
 */
package com.torrotro.agatha.crawlers.github.services;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.github.GithubCrawler;
import com.torrotro.agatha.crawlers.github.components.GithubResponseFetcher;
import com.torrotro.agatha.crawlers.github.messages.GithubTagJobMessage;
import com.torrotro.agatha.crawlers.github.models.Tag;
import com.torrotro.agatha.crawlers.github.repository.LabelRepository;
import com.torrotro.agatha.crawlers.github.transform.converters.LabelConverter;
import com.torrotro.agatha.crawlers.github.transform.models.LabelUM;
import com.torrotro.agatha.crawlers.shared.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.shared.repository.KeyValueRepository;
import com.torrotro.agatha.crawlers.shared.transform.UMConverter;
import com.torrotro.agatha.crawlers.shared.transform.UMWrappedEntity;
import com.torrotro.impact.api.BaseCrawlerMessage;

import java.util.Collections;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GithubTagCrawl extends GithubBaseCrawl<GithubTagJobMessage, Tag> {
    private static final Logger logger = LoggerFactory.getLogger(GithubTagCrawl.class);
    private final UMConverter<LabelUM, Tag> converter;
    private final KeyValueRepository<LabelUM> repository;

    public GithubTagCrawl(GithubCrawler crawler, GithubTagJobMessage message, BaseCrawlerMessage dataMessage) {
        super(crawler, message, dataMessage, new GithubResponseFetcher(crawler));

        // Unlike the simple-tag crawl, no id is set on this converter; only the organization and
        // repository are bound.
        converter = new LabelConverter("GithubPlugin", "v1", "LABEL", "v1")
                .setOrganization(message.getOrgName())
                .setRepo(message.getRepoName());

        // The repository is tied to this crawler and the incoming data message.
        repository = new LabelRepository(crawler, dataMessage);
    }

    @Override
    protected CrawledDataWrappedResponse<Tag> processGithubMessage() throws CrawlerWorkException {
        logger.debug("Process GithubTagJobMessage for endpoint {} - tag - {}, org {}, repo - {}",
                message.getBaseUrl(), message.getId(), message.getOrgName(), message.getRepoName());

        CrawledDataWrappedResponse<Tag> crawledDataWrappedResponse = getResponseFetcher()
                .fetchEntity(Tag.class, message.url());

        // The response is handled before it is returned.
        handleResponse(crawledDataWrappedResponse.getEntity());

        return crawledDataWrappedResponse;
    }

    private void handleResponse(Tag tag) throws CrawlerWorkException {
        // The tag's own SHA is logged, which differs from the object SHA that may be crawled
        // below.
        logger.debug("Saving tag {} in project - {}, repo - {}", tag.getSha(), message.getOrgName(),
                message.getRepoName());

        UMWrappedEntity<LabelUM> umWrappedEntity = converter.convert(tag);

        // The boolean returned by save alone decides whether the tagged commit is crawled.
        boolean crawlCommit = repository.save(umWrappedEntity);
        if (crawlCommit) {
            // The set holds exactly one SHA, taken from the tag's object. getObject must be
            // non-null here, otherwise the call throws a NullPointerException after the label has
            // already been saved.
            sendCommitDepthJobMessages(message, new HashSet<>(Collections.singletonList(tag.getObject().getSha())));
        }
    }

}
