/*
 * Chooses and builds the Bitbucket Server crawl service for a non-launch job message. getInstance
 * lowercases the message's data key and matches it against seven fixed names. Each match calls a
 * private builder that converts the generic message into the matching job message class with the
 * crawler's mapper. The builder then passes that message, with the crawler, to a new service. An
 * unknown key ends in CrawlerWorkException.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.components;

import com.torrotro.agatha.crawlers.bitbucketserver.BitbucketServerCrawler;
import com.torrotro.agatha.crawlers.bitbucketserver.messages.BitbucketServerBranchJobMessage;
import com.torrotro.agatha.crawlers.bitbucketserver.messages.BitbucketServerCommitJobMessage;
import com.torrotro.agatha.crawlers.bitbucketserver.messages.BitbucketServerCommitsJobMessage;
import com.torrotro.agatha.crawlers.bitbucketserver.messages.BitbucketServerJobMessage;
import com.torrotro.agatha.crawlers.bitbucketserver.messages.BitbucketServerPullRequestJobMessage;
import com.torrotro.agatha.crawlers.bitbucketserver.messages.BitbucketServerPullRequestsJobMessage;
import com.torrotro.agatha.crawlers.bitbucketserver.messages.BitbucketServerTagsJobMessage;
import com.torrotro.agatha.crawlers.bitbucketserver.services.BitbucketServerBranchCrawl;
import com.torrotro.agatha.crawlers.bitbucketserver.services.BitbucketServerCommitJobCrawl;
import com.torrotro.agatha.crawlers.bitbucketserver.services.BitbucketServerCommitsJobCrawl;
import com.torrotro.agatha.crawlers.bitbucketserver.services.BitbucketServerJobCrawl;
import com.torrotro.agatha.crawlers.bitbucketserver.services.BitbucketServerPullRequestJobCrawl;
import com.torrotro.agatha.crawlers.bitbucketserver.services.BitbucketServerPullRequestsJobCrawl;
import com.torrotro.agatha.crawlers.bitbucketserver.services.BitbucketServerTagsCrawl;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.impact.api.BaseCrawlerMessage;

public class BitbucketCrawlFactory extends BaseCrawlFactory<BitbucketServerCrawler> {

    /**
     * Each builder converts with the crawler's own mapper, so field mapping follows that mapper's
     * configuration. Conversion failures from convertValue surface as an unchecked
     * IllegalArgumentException, not as CrawlerWorkException.
     */
    private CrawlService jobCrawl(final BitbucketServerCrawler crawler,
                                  final BaseCrawlerMessage crawlerDataMessage) {
        // The job crawl receives only the converted message, while every other builder here also
        // passes the original generic message as a third argument.
        return new BitbucketServerJobCrawl(crawler,
                deserialize(crawler.getMapper(), crawlerDataMessage, BitbucketServerJobMessage.class));
    }

    private CrawlService commitsCrawl(final BitbucketServerCrawler crawler,
                                      final BaseCrawlerMessage crawlerDataMessage) {
        return new BitbucketServerCommitsJobCrawl(crawler,
                deserialize(crawler.getMapper(), crawlerDataMessage, BitbucketServerCommitsJobMessage.class),
                crawlerDataMessage);
    }

    private CrawlService commitCrawl(final BitbucketServerCrawler crawler,
                                     final BaseCrawlerMessage crawlerDataMessage) {
        return new BitbucketServerCommitJobCrawl(crawler,
                deserialize(crawler.getMapper(), crawlerDataMessage, BitbucketServerCommitJobMessage.class),
                crawlerDataMessage);
    }

    private CrawlService tagCrawl(final BitbucketServerCrawler crawler,
                                  final BaseCrawlerMessage crawlerDataMessage) {
        return new BitbucketServerTagsCrawl(crawler,
                deserialize(crawler.getMapper(), crawlerDataMessage, BitbucketServerTagsJobMessage.class),
                crawlerDataMessage);
    }

    private CrawlService branchCrawl(final BitbucketServerCrawler crawler,
                                     final BaseCrawlerMessage crawlerDataMessage) {
        return new BitbucketServerBranchCrawl(crawler,
                deserialize(crawler.getMapper(), crawlerDataMessage, BitbucketServerBranchJobMessage.class),
                crawlerDataMessage);
    }

    private CrawlService pullRequestsCrawl(final BitbucketServerCrawler crawler,
                                     final BaseCrawlerMessage crawlerDataMessage) {
        return new BitbucketServerPullRequestsJobCrawl(crawler,
                deserialize(crawler.getMapper(), crawlerDataMessage, BitbucketServerPullRequestsJobMessage.class),
                crawlerDataMessage);
    }

    private CrawlService pullRequestCrawl(final BitbucketServerCrawler crawler,
                                     final BaseCrawlerMessage crawlerDataMessage) {
        return new BitbucketServerPullRequestJobCrawl(crawler,
                deserialize(crawler.getMapper(), crawlerDataMessage, BitbucketServerPullRequestJobMessage.class),
                crawlerDataMessage);
    }

    @Override
    public CrawlService getInstance(final BitbucketServerCrawler crawler, final BaseCrawlerMessage message)
            throws CrawlerWorkException {

        final CrawlService crawlService;
        // Lowercasing makes the match case-insensitive, so a data key of
        // BitbucketServerCommitsJobMessage selects the commits crawl. Each case label must
        // therefore stay all lowercase or it can never match. A null data key stops here with
        // NullPointerException rather than reaching the CrawlerWorkException below.
        switch (message.getDataKey().toLowerCase()) {
            // To support a new message type, add a private builder and a case whose label equals
            // the lowercased data key.
            case "bitbucketserverjobmessage":
                crawlService = jobCrawl(crawler, message);
                break;
            case "bitbucketservercommitsjobmessage":
                crawlService = commitsCrawl(crawler, message);
                break;
            case "bitbucketservercommitjobmessage":
                crawlService = commitCrawl(crawler, message);
                break;
            // The plural tags key maps to the tagCrawl builder, which converts into
            // BitbucketServerTagsJobMessage.
            case "bitbucketservertagsjobmessage":
                crawlService = tagCrawl(crawler, message);
                break;
            case "bitbucketserverbranchjobmessage":
                crawlService = branchCrawl(crawler, message);
                break;
            case "bitbucketserverpullrequestsjobmessage":
                crawlService = pullRequestsCrawl(crawler, message);
                break;
            case "bitbucketserverpullrequestjobmessage":
                crawlService = pullRequestCrawl(crawler, message);
                break;
            default:
                // This is reached for any data key outside the seven names, including an empty
                // key, so the caller gets a checked failure instead of a null service.
                throw new CrawlerWorkException("No Crawler implementation found.");
        }
        return crawlService;
    }
}
