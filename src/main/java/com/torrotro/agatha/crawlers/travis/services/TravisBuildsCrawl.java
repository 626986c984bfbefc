/*
 * Lists builds for one repository, a page at a time. Each build that passes filtering fans out
 * into two follow-up messages: one to fetch the build and one to list its jobs.
 * processTravisMessage fetches the page, handleResponse filters the builds, and sendMessage builds
 * and sends one message per build and message type. Because the class is Paginated, the base class
 * sets nextURL after each page, and newMessage turns it into the message for the next page with
 * the same limit.
 */
package com.torrotro.agatha.crawlers.travis.services;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.shared.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.shared.services.Paginated;
import com.torrotro.agatha.crawlers.travis.TravisCrawler;
import com.torrotro.agatha.crawlers.travis.TravisURLHelper;
import com.torrotro.agatha.crawlers.travis.components.TravisResponseFetcher;
import com.torrotro.agatha.crawlers.travis.messages.TravisBuildJobsMessage;
import com.torrotro.agatha.crawlers.travis.messages.TravisBuildMessage;
import com.torrotro.agatha.crawlers.travis.messages.TravisBuildsMessage;
import com.torrotro.agatha.crawlers.travis.messages.TravisJobMessage;
import com.torrotro.agatha.crawlers.travis.models.Build;
import com.torrotro.agatha.crawlers.travis.models.dtos.BuildsResponse;
import com.torrotro.impact.api.BaseCrawlerMessage;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TravisBuildsCrawl extends TravisBaseCrawl<TravisBuildsMessage, BuildsResponse> implements Paginated {

    private static final Logger logger = LoggerFactory.getLogger(TravisBuildsCrawl.class);

    public TravisBuildsCrawl(TravisCrawler crawler, TravisBuildsMessage message, BaseCrawlerMessage dataMessage) {
        super(crawler, message, dataMessage, new TravisResponseFetcher(crawler));
    }

    /**
     * Meaningful only after processMessage has run, because nextURL is set only there. Before
     * that, or when there is no next page, the message carries a null URL.
     */
    protected BaseCrawlerMessage newMessage() throws CrawlerWorkException {
        try {
            TravisJobMessage dm = crawler.generateNewMessage(TravisBuildsMessage.class, message)
                    .setLimit(message.getLimit())
                    .setUrl(nextURL);
            return createDataMessage(TravisBuildsMessage.class.getSimpleName(), dm);
        } catch (IllegalAccessException | InstantiationException e) {
            throw new CrawlerWorkException(e);
        }
    }

    @Override
    protected CrawledDataWrappedResponse<BuildsResponse> processTravisMessage() throws CrawlerWorkException {
        logger.debug("Process TravisBuildsMessage for repo - {}", message.getRepoName());
        CrawledDataWrappedResponse<BuildsResponse> response = getResponseFetcher().fetchEntity(BuildsResponse.class, TravisURLHelper.buildsUrl(message));
        handleResponse(response.getEntity());
        return response;
    }

    private void handleResponse(BuildsResponse response) throws CrawlerWorkException {
        List<Build> builds = response.getBuilds();
        logger.debug("Found {} builds in repo {}", builds.size(), message.getRepoName());
        // Running builds are dropped, and in incremental mode so are builds already known.
        List<Build> filteredBuilds = filterBuilds(builds);
        logger.debug("{} builds after applying filter", filteredBuilds.size());
        for (Build build : filteredBuilds) {
            handleBuilds(build);
        }
    }

    private void handleBuilds(Build build) throws CrawlerWorkException {
        // Both messages carry the same build id and self URL. The build message is sent first, so
        // a failure there means no jobs message is sent for that build.
        sendMessage(build, TravisBuildMessage.class);
        sendMessage(build, TravisBuildJobsMessage.class);
    }

    /**
     * The method is generic over the message class so TravisBuildMessage and its subtype
     * TravisBuildJobsMessage share the same fill and send steps. The class's simple name labels
     * the data message.
     */
    private <C extends TravisBuildMessage> void sendMessage(Build build, Class<C> clazz) throws CrawlerWorkException {
        try {
            C dm = populateBuildAttributes(crawler.generateNewMessage(clazz, message), build);
            crawler.sendCrawlerTaskMessage(createDataMessage(clazz.getSimpleName(), dm));
        } catch (IllegalAccessException | InstantiationException e) {
            throw new CrawlerWorkException(e);
        }
    }

    private <C extends TravisBuildMessage> C populateBuildAttributes(C buildMessage, Build build) {
        // Only the build id and self URL are set here. Every other field comes from the message
        // the crawler generated from the current one.
        buildMessage.setBuildId(build.getId()).setSelfUrl(build.getSelfUrl());
        return buildMessage;
    }

}
