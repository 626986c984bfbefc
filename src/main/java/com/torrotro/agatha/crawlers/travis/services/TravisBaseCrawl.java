/*
 * Shared base for the Travis crawl services. processMessage runs the subclass's
 * processTravisMessage. When the service is marked Paginated and the fetched entity is a
 * CollectionResponse, it then records the next page link in nextURL. filterBuilds drops builds or
 * jobs that are still building. When the message metadata marks the run as incremental, it also
 * drops items the crawler reports as already known for this data source. getResponseFetcher
 * narrows the inherited fetcher to the Travis type, so subclasses must pass a
 * TravisResponseFetcher to the constructor.
 */
package com.torrotro.agatha.crawlers.travis.services;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.shared.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.shared.components.ResponseFetcher;
import com.torrotro.agatha.crawlers.shared.services.BaseCrawlService;
import com.torrotro.agatha.crawlers.shared.services.Paginated;
import com.torrotro.agatha.crawlers.travis.TravisCrawler;
import com.torrotro.agatha.crawlers.travis.components.TravisResponseFetcher;
import com.torrotro.agatha.crawlers.travis.messages.TravisJobMessage;
import com.torrotro.agatha.crawlers.travis.models.BaseBuild;
import com.torrotro.agatha.crawlers.travis.models.dtos.CollectionResponse;
import com.torrotro.impact.api.BaseCrawlerMessage;
import com.torrotro.impact.api.DataSourceTypeEnum;
import com.torrotro.impact.api.KnownArtefactRequestDescriptionVM;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TravisBaseCrawl<T extends TravisJobMessage, R>
        extends BaseCrawlService<TravisCrawler, T, R> {

    private static final Logger logger = LoggerFactory.getLogger(TravisBaseCrawl.class);
    /**
     * Href of the next page, set by processMessage only when the response reports one. This class
     * never resets it, so it keeps the latest reported link and stays null if none was ever
     * reported.
     */
    protected String nextURL = null;

    public TravisBaseCrawl(TravisCrawler crawler, T message, BaseCrawlerMessage dataMessage, ResponseFetcher<TravisCrawler> responseFetcher) {
        super(crawler, message, dataMessage, responseFetcher);
    }

    protected CrawledDataWrappedResponse<R> processMessage() throws CrawlerWorkException {
        CrawledDataWrappedResponse<R> response = processTravisMessage();
        // Both checks are needed: only Paginated services use the next link, and the cast below is
        // valid only when the entity is a CollectionResponse.
        if (this instanceof Paginated && response.getEntity() instanceof CollectionResponse) {
            @SuppressWarnings("unchecked")
            CollectionResponse collectionResponse = (CollectionResponse) response.getEntity();
            if (collectionResponse.hasNext()) {
                nextURL = collectionResponse.getPagination().getNext().getHref();
            }
        }
        return response;
    }

    /**
     * Subclasses fetch and handle their entity here. The response they return is what
     * processMessage inspects for pagination.
     */
    protected abstract CrawledDataWrappedResponse<R> processTravisMessage() throws CrawlerWorkException;

    /**
     * Filter out running Builds or Jobs
     *
     * @param builds list of build or job
     *
     * @return filtered list
     */
    <B extends BaseBuild> List<B> filterBuilds(List<B> builds) {
        List<B> filteredBuilds = builds.stream()
                .filter(B::isNotBuilding).collect(Collectors.toList());
        // The dedupe lookup runs after the running-state filter, so only finished items are sent
        // to it.
        if (message.getMetadata().isIncremental()) {
            filteredBuilds = filterOnlyUnknownBuilds(filteredBuilds);
        }
        return filteredBuilds;
    }

    private <B extends BaseBuild> List<B> filterOnlyUnknownBuilds(List<B> builds) {
        logger.debug("[Incremental Mode] Asking dedupe data for the following build IDs for filtering: {}",
                builds.stream().map(B::getId).collect(Collectors.toList()));
        // One request entry per build, with the id as a string and updatedAt as the version.
        // Entries whose value is true are the known ids. Example: builds 7 and 8 with a reply of
        // {"7": true, "8": false} give knownBuilds {"7"}, so only build 8 survives.
        Set<String> knownBuilds = crawler.getKnownArtefacts(
                        builds.stream()
                                .map(r -> new KnownArtefactRequestDescriptionVM()
                                        .setArtefactId(r.getId() + "")
                                        .setVersion(r.getUpdatedAt())
                                ).collect(Collectors.toList()),
                        message.getDataSourceDetails().getDataSourceId(), DataSourceTypeEnum.BUILD
                ).entrySet().stream()
                .filter(Map.Entry::getValue)
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
        logger.info("[Incremental Mode] Found {} known artifacts out of {} builds", knownBuilds.size(), builds.size());
        // Ids are turned into strings the same way as in the request, so they match the map keys.
        return builds.stream().filter(r -> !knownBuilds.contains(r.getId() + "")).collect(Collectors.toList());
    }

    /**
     * The cast holds because every subclass in these files passes a new TravisResponseFetcher to
     * the constructor.
     */
    protected TravisResponseFetcher getResponseFetcher() {
        return (TravisResponseFetcher) responseFetcher;
    }
}
