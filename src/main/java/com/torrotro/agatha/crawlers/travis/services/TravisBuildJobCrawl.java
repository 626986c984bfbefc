/*
 * Fetches one Travis job, attaches its log from a second request, and stores the result as a build
 * record. processTravisMessage fetches the job from the message's base and self URLs.
 * handleResponse then sets the log on the job before a JobConverter turns it into a BuildUM, which
 * the same BuildRepository type used for whole builds saves.
 */
package com.torrotro.agatha.crawlers.travis.services;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.shared.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.shared.repository.KeyValueRepository;
import com.torrotro.agatha.crawlers.shared.transform.UMConverter;
import com.torrotro.agatha.crawlers.shared.transform.UMWrappedEntity;
import com.torrotro.agatha.crawlers.travis.TravisCrawler;
import com.torrotro.agatha.crawlers.travis.TravisURLHelper;
import com.torrotro.agatha.crawlers.travis.components.TravisResponseFetcher;
import com.torrotro.agatha.crawlers.travis.messages.TravisBuildJobMessage;
import com.torrotro.agatha.crawlers.travis.models.Job;
import com.torrotro.agatha.crawlers.travis.models.Log;
import com.torrotro.agatha.crawlers.travis.repository.BuildRepository;
import com.torrotro.agatha.crawlers.travis.transform.converters.JobConverter;
import com.torrotro.agatha.crawlers.travis.transform.models.BuildUM;
import com.torrotro.impact.api.BaseCrawlerMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TravisBuildJobCrawl extends TravisBaseCrawl<TravisBuildJobMessage, Job> {

    private static final Logger logger = LoggerFactory.getLogger(TravisBuildJobCrawl.class);

    private final UMConverter<BuildUM, Job> converter;
    private final KeyValueRepository<BuildUM> repository;

    public TravisBuildJobCrawl(TravisCrawler crawler, TravisBuildJobMessage message, BaseCrawlerMessage dataMessage) {
        super(crawler, message, dataMessage, new TravisResponseFetcher(crawler));
        // Uses the same labels as the build crawl, including the BUILD entity type. Jobs and
        // builds are therefore tagged alike, with the message's user name as organization.
        this.converter = new JobConverter("TravisPlugin", "v1", "BUILD", "v1").setOrganization(message.getUserName());
        this.repository = new BuildRepository(crawler, dataMessage);
    }

    @Override
    protected CrawledDataWrappedResponse<Job> processTravisMessage() throws CrawlerWorkException {
        logger.debug("Process TravisBuildJobMessage for repo - {}, buildid - {}, jobId - {}",
                message.getRepoName(), message.getBuildId(), message.getJobId());
        CrawledDataWrappedResponse<Job> response = getResponseFetcher().fetchEntity(Job.class, TravisURLHelper.buildUrl(message.getBaseUrl(), message.getSelfUrl()));
        handleResponse(response.getEntity());
        return response;
    }

    private void handleResponse(Job entity) throws CrawlerWorkException {
        // The log must be set before conversion; otherwise the converter would see the job without
        // its log.
        enrichJob(entity);
        saveBuild(entity);
    }

    private void enrichJob(Job entity) throws CrawlerWorkException {
        // A second fetch, whose URL is derived from the whole message. If it fails, the exception
        // is thrown before anything is saved.
        CrawledDataWrappedResponse<Log> response = getResponseFetcher().fetchEntity(Log.class, TravisURLHelper.jobLogUrl(message));
        entity.setLog(response.getEntity());
    }

    /**
     * Jobs are stored as BuildUM records in a build repository, so jobs and builds share one
     * stored type.
     */
    private void saveBuild(Job job) throws CrawlerWorkException {
        UMWrappedEntity<BuildUM> umWrappedEntity = converter.convert(job);
        repository.save(umWrappedEntity);
    }

}
