/*
 * Lists the jobs of one build and fans them out: each job that passes filtering becomes a
 * TravisBuildJobMessage sent back through the crawler. processTravisMessage fetches the job list
 * from a URL built from the message. handleResponse filters it with the shared filterBuilds, and
 * handleJob builds and sends one message per job. Nothing is stored here.
 */
package com.torrotro.agatha.crawlers.travis.services;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.shared.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.travis.TravisCrawler;
import com.torrotro.agatha.crawlers.travis.TravisURLHelper;
import com.torrotro.agatha.crawlers.travis.components.TravisResponseFetcher;
import com.torrotro.agatha.crawlers.travis.messages.TravisBuildJobMessage;
import com.torrotro.agatha.crawlers.travis.messages.TravisBuildJobsMessage;
import com.torrotro.agatha.crawlers.travis.models.Job;
import com.torrotro.agatha.crawlers.travis.models.dtos.JobsResponse;
import com.torrotro.impact.api.BaseCrawlerMessage;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TravisBuildJobsCrawl extends TravisBaseCrawl<TravisBuildJobsMessage, JobsResponse> {

    private static final Logger logger = LoggerFactory.getLogger(TravisBuildJobsCrawl.class);

    public TravisBuildJobsCrawl(TravisCrawler crawler, TravisBuildJobsMessage message, BaseCrawlerMessage dataMessage) {
        super(crawler, message, dataMessage, new TravisResponseFetcher(crawler));
    }

    @Override
    protected CrawledDataWrappedResponse<JobsResponse> processTravisMessage() throws CrawlerWorkException {
        logger.debug("Process TravisBuildJobsMessage for repo - {}, buildid - {} ",
                message.getRepoName(), message.getBuildId());
        CrawledDataWrappedResponse<JobsResponse> response = getResponseFetcher().fetchEntity(JobsResponse.class, TravisURLHelper.jobsUrl(message));
        handleResponse(response.getEntity());
        return response;
    }

    private void handleResponse(JobsResponse response) throws CrawlerWorkException {
        List<Job> jobs = response.getJobs();
        logger.debug("Found {} jobs in build - {}, repo - {}", jobs.size(), message.getBuildId(), message.getRepoName());
        // Running jobs are dropped, and in incremental mode so are known jobs. An empty result
        // sends no messages.
        List<Job> filteredJobs = filterBuilds(jobs);
        logger.debug("{} jobs after applying filter", filteredJobs.size());
        // Messages are sent one at a time. An exception stops the loop, so the remaining jobs in
        // the list are not sent.
        for (Job job : filteredJobs) {
            handleJob(job);
        }
    }

    private void handleJob(Job job) throws CrawlerWorkException {
        try {
            // The crawler creates the new message from the message class and the current message.
            // Reflective creation errors are wrapped in CrawlerWorkException.
            TravisBuildJobMessage dm = populateJobAttributes(crawler.generateNewMessage(TravisBuildJobMessage.class, message), job);
            crawler.sendCrawlerTaskMessage(createDataMessage(TravisBuildJobMessage.class.getSimpleName(), dm));
        } catch (IllegalAccessException | InstantiationException e) {
            throw new CrawlerWorkException(e);
        }
    }

    private TravisBuildJobMessage populateJobAttributes(TravisBuildJobMessage jobMessage, Job job) {
        // The job's self URL becomes the message's self URL. TravisBuildJobCrawl combines it with
        // the base URL to fetch that job.
        jobMessage.setJobId(job.getId()).setSelfUrl(job.getSelfUrl());
        return jobMessage;
    }

}
