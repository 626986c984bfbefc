/*
 * Turns one incoming crawler message into a ready crawl service for the Bitbucket crawler.
 * getInstance lower-cases the message's data key and picks one of nine private builders by it.
 * Each builder deserializes the payload through the inherited deserialize helper into a typed job
 * message, then wraps it with the crawler and the original message. The factory keeps no state of
 * its own, so each call builds a fresh service. A payload that fails to deserialize surfaces as a
 * CrawlerWorkException.
 */
package com.torrotro.agatha.crawlers.bitbucket.components;

import com.torrotro.agatha.crawlers.bitbucket.BitbucketCrawler;
import com.torrotro.agatha.crawlers.bitbucket.messages.BitbucketBranchJobMessage;
import com.torrotro.agatha.crawlers.bitbucket.messages.BitbucketCommitJobMessage;
import com.torrotro.agatha.crawlers.bitbucket.messages.BitbucketCommitsJobMessage;
import com.torrotro.agatha.crawlers.bitbucket.messages.BitbucketJobMessage;
import com.torrotro.agatha.crawlers.bitbucket.messages.BitbucketPRJobMessage;
import com.torrotro.agatha.crawlers.bitbucket.messages.BitbucketPRsJobMessage;
import com.torrotro.agatha.crawlers.bitbucket.messages.BitbucketTagJobMessage;
import com.torrotro.agatha.crawlers.bitbucket.messages.BitbucketTagsJobMessage;
import com.torrotro.agatha.crawlers.bitbucket.messages.BitbucketTeamJobMessage;
import com.torrotro.agatha.crawlers.bitbucket.services.BitbucketBranchCrawl;
import com.torrotro.agatha.crawlers.bitbucket.services.BitbucketCommitCrawl;
import com.torrotro.agatha.crawlers.bitbucket.services.BitbucketCommitsCrawl;
import com.torrotro.agatha.crawlers.bitbucket.services.BitbucketJobCrawl;
import com.torrotro.agatha.crawlers.bitbucket.services.BitbucketPRCrawl;
import com.torrotro.agatha.crawlers.bitbucket.services.BitbucketPRsCrawl;
import com.torrotro.agatha.crawlers.bitbucket.services.BitbucketTagCrawl;
import com.torrotro.agatha.crawlers.bitbucket.services.BitbucketTagsCrawl;
import com.torrotro.agatha.crawlers.bitbucket.services.BitbucketTeamCrawl;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.shared.components.BaseCrawlFactory;
import com.torrotro.agatha.crawlers.shared.components.CrawlService;
import com.torrotro.impact.api.BaseCrawlerMessage;

import java.io.IOException;

/**
 * Builds the crawl service for an incoming crawler message, choosing the job message type from the
 * message's data key.
 */
public class BitbucketCrawlFactory extends BaseCrawlFactory<BitbucketCrawler> {

    /**
     * Each builder below follows one rule. It deserializes the message payload with the crawler's
     * mapper into the named job message class. It passes the crawler, that job message and the
     * original message to the matching crawl.
     */
    private CrawlService jobCrawl(BitbucketCrawler crawler, BaseCrawlerMessage crawlerDataMessage) throws IOException {
        // Java evaluates the deserialize argument before the constructor runs, so a malformed
        // payload throws IOException before any crawl object is created.
        return new BitbucketJobCrawl(
                crawler,
                deserialize(crawler.getMapper(), crawlerDataMessage, BitbucketJobMessage.class),
                crawlerDataMessage
        );
    }

    /**
     * The team job key maps here, and the payload is read as a team job message.
     */
    private CrawlService teamCrawl(BitbucketCrawler crawler, BaseCrawlerMessage crawlerDataMessage) throws IOException {
        return new BitbucketTeamCrawl(
                crawler,
                deserialize(crawler.getMapper(), crawlerDataMessage, BitbucketTeamJobMessage.class),
                crawlerDataMessage
        );
    }

    /**
     * The branch job key lands here, with the payload read as a branch job message.
     */
    private CrawlService branchCrawl(BitbucketCrawler crawler, BaseCrawlerMessage crawlerDataMessage) throws IOException {
        return new BitbucketBranchCrawl(
                crawler,
                deserialize(crawler.getMapper(), crawlerDataMessage, BitbucketBranchJobMessage.class),
                crawlerDataMessage
        );
    }

    /**
     * The plural pull-request key lands here; it is a different string from the single-PR key
     * below, so the two never collide.
     */
    private CrawlService prsCrawl(BitbucketCrawler crawler, BaseCrawlerMessage crawlerDataMessage) throws IOException {
        return new BitbucketPRsCrawl(
                crawler,
                deserialize(crawler.getMapper(), crawlerDataMessage, BitbucketPRsJobMessage.class),
                crawlerDataMessage
        );
    }


    /**
     * Only the exact single-PR key reaches this builder; the plural key has its own case.
     */
    private CrawlService prCrawl(BitbucketCrawler crawler, BaseCrawlerMessage crawlerDataMessage) throws IOException {
        return new BitbucketPRCrawl(
                crawler,
                deserialize(crawler.getMapper(), crawlerDataMessage, BitbucketPRJobMessage.class),
                crawlerDataMessage
        );
    }

    /**
     * The plural commits key leads here, kept apart from the single-commit builder that follows.
     */
    private CrawlService commitsCrawl(BitbucketCrawler crawler, BaseCrawlerMessage crawlerDataMessage) throws IOException {
        return new BitbucketCommitsCrawl(
                crawler,
                deserialize(crawler.getMapper(), crawlerDataMessage, BitbucketCommitsJobMessage.class),
                crawlerDataMessage
        );
    }

    /**
     * The single-commit key leads here, and the payload is read as one commit job.
     */
    private CrawlService commitCrawl(BitbucketCrawler crawler, BaseCrawlerMessage crawlerDataMessage) throws IOException {
        return new BitbucketCommitCrawl(
                crawler,
                deserialize(crawler.getMapper(), crawlerDataMessage, BitbucketCommitJobMessage.class),
                crawlerDataMessage
        );
    }

    /**
     * The plural tags key lands here, kept apart from the single-tag builder below.
     */
    private CrawlService tagsCrawl(BitbucketCrawler crawler, BaseCrawlerMessage crawlerDataMessage) throws IOException {
        return new BitbucketTagsCrawl(
                crawler,
                deserialize(crawler.getMapper(), crawlerDataMessage, BitbucketTagsJobMessage.class),
                crawlerDataMessage
        );
    }

    /**
     * Worked example: a data key of "BitbucketTagJobMessage" lower-cases to
     * "bitbuckettagjobmessage", selects this builder and yields a BitbucketTagCrawl.
     */
    private CrawlService tagCrawl(BitbucketCrawler crawler, BaseCrawlerMessage crawlerDataMessage) throws IOException {
        return new BitbucketTagCrawl(
                crawler,
                deserialize(crawler.getMapper(), crawlerDataMessage, BitbucketTagJobMessage.class),
                crawlerDataMessage
        );
    }

    /**
     * Callers get a new service on every call; nothing is cached between messages. A null data key
     * throws NullPointerException at toLowerCase, and that is not caught here.
     */
    @Override
    public CrawlService getInstance(BitbucketCrawler crawler, BaseCrawlerMessage message) throws CrawlerWorkException {
        // The try covers only the builders' IOException; CrawlerWorkException from the default
        // branch passes straight out.
        try {
            // Left unassigned on purpose: each case either assigns it or throws, so the compiler
            // can prove it is set at the return.
            CrawlService crawlService;
            // Lower-casing makes the key match regardless of case. New cases must therefore be
            // written in lower case, or they can never match.
            switch (message.getDataKey().toLowerCase()) {
                // Each case hands both arguments to exactly one builder and breaks, so no case
                // falls through into the next.
                case "bitbucketjobmessage":
                    crawlService = jobCrawl(crawler, message);
                    break;
                case "bitbucketteamjobmessage":
                    crawlService = teamCrawl(crawler, message);
                    break;
                case "bitbucketbranchjobmessage":
                    crawlService = branchCrawl(crawler, message);
                    break;
                case "bitbucketprsjobmessage":
                    crawlService = prsCrawl(crawler, message);
                    break;
                case "bitbucketprjobmessage":
                    crawlService = prCrawl(crawler, message);
                    break;
                case "bitbucketcommitsjobmessage":
                    crawlService = commitsCrawl(crawler, message);
                    break;
                case "bitbucketcommitjobmessage":
                    crawlService = commitCrawl(crawler, message);
                    break;
                case "bitbuckettagsjobmessage":
                    crawlService = tagsCrawl(crawler, message);
                    break;
                case "bitbuckettagjobmessage":
                    crawlService = tagCrawl(crawler, message);
                    break;
                // Any other key, including an empty one, has no crawl and is rejected.
                default:
                    throw new CrawlerWorkException("No Crawler implementation found.");
            }
            // Reached only after a matching case has built a service.
            return crawlService;
        } catch (IOException e) {
            // Converting here means callers deal with a single checked exception type, whether the
            // key was unknown or the payload could not be read.
            throw new CrawlerWorkException(e);
        }
    }
}
