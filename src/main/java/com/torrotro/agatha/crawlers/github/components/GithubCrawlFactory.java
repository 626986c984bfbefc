/*
 * Builds the crawl service for one incoming crawler message. getInstance lowercases the message's
 * data key and switches over nine known keys. Each key has its own private builder, which reads
 * the payload into a job message class using the crawler's mapper and passes the result to a new
 * service of the matching kind. An IOException from reading the payload surfaces as a
 * CrawlerWorkException. Each call returns a new service instance, and nothing is shared between
 * calls except the crawler passed in.
 */
package com.torrotro.agatha.crawlers.github.components;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.github.GithubCrawler;
import com.torrotro.agatha.crawlers.github.messages.GithubBranchJobMessage;
import com.torrotro.agatha.crawlers.github.messages.GithubCommitJobMessage;
import com.torrotro.agatha.crawlers.github.messages.GithubCommitsJobMessage;
import com.torrotro.agatha.crawlers.github.messages.GithubJobMessage;
import com.torrotro.agatha.crawlers.github.messages.GithubPullRequestJobMessage;
import com.torrotro.agatha.crawlers.github.messages.GithubPullRequestsJobMessage;
import com.torrotro.agatha.crawlers.github.messages.GithubSimpleTagJobMessage;
import com.torrotro.agatha.crawlers.github.messages.GithubTagJobMessage;
import com.torrotro.agatha.crawlers.github.messages.GithubTagsJobMessage;
import com.torrotro.agatha.crawlers.github.services.GithubBranchCrawl;
import com.torrotro.agatha.crawlers.github.services.GithubCommitCrawl;
import com.torrotro.agatha.crawlers.github.services.GithubCommitsCrawl;
import com.torrotro.agatha.crawlers.github.services.GithubJobCrawl;
import com.torrotro.agatha.crawlers.github.services.GithubPullRequestCrawl;
import com.torrotro.agatha.crawlers.github.services.GithubPullRequestsCrawl;
import com.torrotro.agatha.crawlers.github.services.GithubSimpleTagCrawl;
import com.torrotro.agatha.crawlers.github.services.GithubTagCrawl;
import com.torrotro.agatha.crawlers.github.services.GithubTagsCrawl;
import com.torrotro.agatha.crawlers.shared.components.BaseCrawlFactory;
import com.torrotro.agatha.crawlers.shared.components.CrawlService;
import com.torrotro.impact.api.BaseCrawlerMessage;

import java.io.IOException;

/**
 * Chooses the crawl service for a queued message from its data key, and turns the message payload
 * into the matching job message type.
 */
public class GithubCrawlFactory extends BaseCrawlFactory<GithubCrawler> {

    /**
     * Selected by the "githubjobmessage" key. The payload is read into a GithubJobMessage before
     * the service is constructed, so a payload that cannot be mapped fails here with an
     * IOException and no service is built.
     */
    private CrawlService jobCrawl(GithubCrawler crawler, BaseCrawlerMessage crawlerDataMessage) throws IOException {
        // Unlike the other crawls, the job crawl gets only the deserialized job message, not the
        // raw crawler message.
        return new GithubJobCrawl(crawler, deserialize(crawler.getMapper(), crawlerDataMessage, GithubJobMessage.class));
    }

    private CrawlService branchCrawl(GithubCrawler crawler, BaseCrawlerMessage crawlerDataMessage) throws IOException {
        // The raw message is passed along as well as the typed payload.
        return new GithubBranchCrawl(crawler, deserialize(crawler.getMapper(), crawlerDataMessage, GithubBranchJobMessage.class), crawlerDataMessage);
    }

    /**
     * The plural key reads a GithubCommitsJobMessage, while the singular key below reads a
     * GithubCommitJobMessage. The two keys differ by one letter, so a misspelled key may pick the
     * wrong crawl instead of reaching the default branch.
     */
    private CrawlService commitsCrawl(GithubCrawler crawler, BaseCrawlerMessage crawlerDataMessage) throws IOException {
        return new GithubCommitsCrawl(crawler, deserialize(crawler.getMapper(), crawlerDataMessage, GithubCommitsJobMessage.class), crawlerDataMessage);
    }

    private CrawlService commitCrawl(GithubCrawler crawler, BaseCrawlerMessage crawlerDataMessage) throws IOException {
        return new GithubCommitCrawl(crawler, deserialize(crawler.getMapper(), crawlerDataMessage, GithubCommitJobMessage.class), crawlerDataMessage);
    }

    /**
     * Like the commit pair, the plural tags key and the singular tag key below map to different
     * message classes and services.
     */
    private CrawlService tagsCrawl(GithubCrawler crawler, BaseCrawlerMessage crawlerDataMessage) throws IOException {
        return new GithubTagsCrawl(crawler, deserialize(crawler.getMapper(), crawlerDataMessage, GithubTagsJobMessage.class), crawlerDataMessage);
    }

    private CrawlService tagCrawl(GithubCrawler crawler, BaseCrawlerMessage crawlerDataMessage) throws IOException {
        return new GithubTagCrawl(crawler, deserialize(crawler.getMapper(), crawlerDataMessage, GithubTagJobMessage.class), crawlerDataMessage);
    }

    /**
     * This is the plural pull-request key, matched by the "githubpullrequestsjobmessage" case. The
     * singular builder below is reached through its own separate key.
     */
    private CrawlService pullRequestsCrawl(GithubCrawler crawler, BaseCrawlerMessage crawlerDataMessage) throws IOException {
        return new GithubPullRequestsCrawl(crawler, deserialize(crawler.getMapper(), crawlerDataMessage, GithubPullRequestsJobMessage.class), crawlerDataMessage);
    }

    private CrawlService pullRequestCrawl(GithubCrawler crawler, BaseCrawlerMessage crawlerDataMessage) throws IOException {
        return new GithubPullRequestCrawl(crawler, deserialize(crawler.getMapper(), crawlerDataMessage, GithubPullRequestJobMessage.class), crawlerDataMessage);
    }

    /**
     * Reached through its own "githubsimpletagjobmessage" key. This builder is separate from the
     * tag and tags crawls and uses GithubSimpleTagJobMessage.
     */
    private CrawlService simpleTagCrawl(GithubCrawler crawler, BaseCrawlerMessage crawlerDataMessage) throws IOException {
        return new GithubSimpleTagCrawl(crawler, deserialize(crawler.getMapper(), crawlerDataMessage, GithubSimpleTagJobMessage.class), crawlerDataMessage);
    }

    /**
     * Each successful call constructs a new CrawlService through one of the private builders. No
     * service is cached or reused between messages.
     */
    @Override
    public CrawlService getInstance(GithubCrawler crawler, BaseCrawlerMessage message) throws CrawlerWorkException {
        try {
            // Every case assigns this variable and the default branch throws, so it is always set
            // by the time the return is reached.
            CrawlService crawlService;
            // Keys are compared in lowercase, so "GithubJobMessage" and "githubjobmessage" select
            // the same crawl. A null data key throws NullPointerException here, and that exception
            // is not wrapped.
            switch (message.getDataKey().toLowerCase()) {
                // Case labels must stay entirely lowercase. The switch value is lowercased, so a
                // label containing any capital letter could never match.
                case "githubjobmessage":
                    crawlService = jobCrawl(crawler, message);
                    break;
                case "githubbranchjobmessage":
                    crawlService = branchCrawl(crawler, message);
                    break;
                case "githubcommitsjobmessage":
                    crawlService = commitsCrawl(crawler, message);
                    break;
                case "githubcommitjobmessage":
                    crawlService = commitCrawl(crawler, message);
                    break;
                case "githubtagsjobmessage":
                    crawlService = tagsCrawl(crawler, message);
                    break;
                case "githubtagjobmessage":
                    crawlService = tagCrawl(crawler, message);
                    break;
                case "githubpullrequestsjobmessage":
                    crawlService = pullRequestsCrawl(crawler, message);
                    break;
                case "githubpullrequestjobmessage":
                    crawlService = pullRequestCrawl(crawler, message);
                    break;
                case "githubsimpletagjobmessage":
                    crawlService = simpleTagCrawl(crawler, message);
                    break;
                // Unknown keys stop processing with a CrawlerWorkException, so a new message type
                // needs a case here.
                default:
                    // The message text does not include the offending key, so a caller that needs
                    // the key for diagnosis must take it from the original message.
                    throw new CrawlerWorkException("No Crawler implementation found.");
            }
            return crawlService;
        } catch (IOException e) {
            // The IOException comes from deserializing the payload inside one of the builders. It
            // is kept as the cause, so the mapping error stays visible to the caller.
            throw new CrawlerWorkException(e);
        }
    }

}
