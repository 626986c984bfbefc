/*
 * Fetches one page of the account's teams, keeps the teams whose username passes the
 * BITBUCKET_TEAM filter, and queues one team job per kept team. processBitbucketMessage fetches
 * the page and hands its entity to handleResponse. handleResponse filters the teams and calls
 * sendTeamMessage for each one. sendTeamMessage derives a BitbucketTeamJobMessage from the current
 * message and fills it through populateTeamAttributes. As a Paginated crawl, the class also
 * supplies newMessage, which copies this job onto nextURL.
 */
package com.torrotro.agatha.crawlers.bitbucket.services;

import com.torrotro.agatha.crawlers.bitbucket.BitbucketCrawler;
import com.torrotro.agatha.crawlers.bitbucket.messages.BitbucketJobMessage;
import com.torrotro.agatha.crawlers.bitbucket.messages.BitbucketTeamJobMessage;
import com.torrotro.agatha.crawlers.bitbucket.models.Team;
import com.torrotro.agatha.crawlers.bitbucket.models.dtos.TeamsResponse;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.shared.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.shared.services.Paginated;
import com.torrotro.impact.api.BaseCrawlerMessage;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitbucketJobCrawl extends BitbucketBaseCrawl<BitbucketJobMessage, TeamsResponse> implements Paginated {
    private static final Logger logger = LoggerFactory.getLogger(BitbucketJobCrawl.class);

    /**
     * Resolved once per instance from the BITBUCKET_TEAM filter source. Java runs field
     * initializers after the superclass constructor returns, so this value is not yet set while
     * super(...) executes.
     */
    protected final List<String> teamFilter = filters("BITBUCKET_TEAM");

    public BitbucketJobCrawl(final BitbucketCrawler crawler, final BitbucketJobMessage message, final BaseCrawlerMessage crawlerDataMessage) {
        super(crawler, message, crawlerDataMessage);
    }

    /**
     * Derives a job of the same class from the current message and points its URL at the inherited
     * nextURL. It is wrapped with the simple class name as the data-message type. Reflection
     * failures from generateNewMessage surface as CrawlerWorkException.
     */
    protected BaseCrawlerMessage newMessage() throws CrawlerWorkException {
        try {
            BitbucketJobMessage dm = this.crawler.generateNewMessage(BitbucketJobMessage.class, this.message)
                    .setUrl(nextURL);
            return createDataMessage(BitbucketJobMessage.class.getSimpleName(), dm);
        } catch (IllegalAccessException | InstantiationException e) {
            throw new CrawlerWorkException(e);
        }
    }

    @Override
    protected CrawledDataWrappedResponse<TeamsResponse> processBitbucketMessage() throws CrawlerWorkException {
        logger.debug("Process BitbucketJobMessage for Url {}.", this.message.getBaseUrl());

        // The teams are handled before the wrapped response is returned, so every team job is
        // already queued when the caller receives the response.
        CrawledDataWrappedResponse<TeamsResponse> crawledDataWrappedResponse = responseFetcher.fetch(TeamsResponse.class,
                this.message.crawlUrl());
        handleResponse(crawledDataWrappedResponse.getEntity());
        return crawledDataWrappedResponse;

    }

    private void handleResponse(TeamsResponse response) throws CrawlerWorkException {
        // An empty page logs a count of 0 and queues nothing, because the filter and the loop
        // below then see no teams.
        logger.debug("Found {} teams in account {}", response.getValues().size(), this.crawler.getUsername());

        List<Team> results = response.getValues();

        // Each team is kept or dropped only by filter applied to its username, and the kept teams
        // stay in page order.
        List<Team>filteredResults = results.stream().filter(r-> filter(teamFilter,r.getUsername()))
                .collect(Collectors.toList());

        // Sends run one at a time, and a CrawlerWorkException from any send stops the loop. Teams
        // later in the list are then not queued, while earlier ones are already sent.
        for (Team t : filteredResults) {
            sendTeamMessage(t);
        }
    }

    private void sendTeamMessage(Team t) throws CrawlerWorkException {
        try {
            BitbucketTeamJobMessage dm = populateTeamAttributes(this.crawler
                    .generateNewMessage(BitbucketTeamJobMessage.class, this.message), t);
            this.crawler.sendCrawlerTaskMessage(createDataMessage(BitbucketTeamJobMessage.class.getSimpleName(), dm));
        } catch (IllegalAccessException | InstantiationException e) {
            throw new CrawlerWorkException(e);
        }
    }

    /**
     * Mutates and returns the same message instance. The team uuid becomes the team id and the
     * username becomes the team name. The team's "repositories" API link becomes the entity URL
     * that the next crawl level works from.
     */
    private BitbucketTeamJobMessage populateTeamAttributes(BitbucketTeamJobMessage bitbucketTeamJobMessage, Team t) {

        bitbucketTeamJobMessage.setTeamDisplayName(t.getDisplayName())
                .setTeamId(t.getUuid())
                .setTeamName(t.getUsername())
                .setEntityUrl(t.getLinks().getApiUrl("repositories"));
        return bitbucketTeamJobMessage;
    }

}
