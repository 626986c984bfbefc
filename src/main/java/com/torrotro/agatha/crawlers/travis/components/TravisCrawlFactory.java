/*
 * Turns an incoming crawler message into the CrawlService that handles it. getInstance switches on
 * the message's data key after lower-casing it, and each private builder deserializes the payload
 * into the matching Travis message class with the crawler's mapper. It then constructs the crawl
 * with the crawler, the typed message and the raw message. A failed deserialization and an
 * unrecognised key both surface as CrawlerWorkException, so callers handle one exception type.
 */
package com.torrotro.agatha.crawlers.travis.components;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.shared.components.BaseCrawlFactory;
import com.torrotro.agatha.crawlers.shared.components.CrawlService;
import com.torrotro.agatha.crawlers.travis.TravisCrawler;
import com.torrotro.agatha.crawlers.travis.messages.TravisBuildJobMessage;
import com.torrotro.agatha.crawlers.travis.messages.TravisBuildJobsMessage;
import com.torrotro.agatha.crawlers.travis.messages.TravisBuildMessage;
import com.torrotro.agatha.crawlers.travis.messages.TravisBuildsMessage;
import com.torrotro.agatha.crawlers.travis.messages.TravisJobMessage;
import com.torrotro.agatha.crawlers.travis.services.TravisBuildCrawl;
import com.torrotro.agatha.crawlers.travis.services.TravisBuildJobCrawl;
import com.torrotro.agatha.crawlers.travis.services.TravisBuildJobsCrawl;
import com.torrotro.agatha.crawlers.travis.services.TravisBuildsCrawl;
import com.torrotro.agatha.crawlers.travis.services.TravisJobCrawl;
import com.torrotro.impact.api.BaseCrawlerMessage;

import java.io.IOException;

public class TravisCrawlFactory extends BaseCrawlFactory<TravisCrawler> {


    /**
     * Each builder pairs one message class with one crawl class. A new message type needs both a
     * builder here and a case in getInstance.
     */
    private CrawlService buildJobCrawl(TravisCrawler crawler, BaseCrawlerMessage crawlerDataMessage) throws IOException {
        return new TravisBuildJobCrawl(
            crawler,
            deserialize(crawler.getMapper(), crawlerDataMessage, TravisBuildJobMessage.class),
            crawlerDataMessage);
    }

    private CrawlService buildJobsCrawl(TravisCrawler crawler, BaseCrawlerMessage crawlerDataMessage) throws IOException {
        return new TravisBuildJobsCrawl(
            crawler,
            deserialize(crawler.getMapper(), crawlerDataMessage, TravisBuildJobsMessage.class),
            crawlerDataMessage);
    }


    private CrawlService buildCrawl(TravisCrawler crawler, BaseCrawlerMessage crawlerDataMessage) throws IOException {
        return new TravisBuildCrawl(
            crawler,
            deserialize(crawler.getMapper(), crawlerDataMessage, TravisBuildMessage.class),
            crawlerDataMessage);
    }

    private CrawlService buildsCrawl(TravisCrawler crawler, BaseCrawlerMessage crawlerDataMessage) throws IOException {
        return new TravisBuildsCrawl(
            crawler,
            deserialize(crawler.getMapper(), crawlerDataMessage, TravisBuildsMessage.class),
            crawlerDataMessage);
    }

    private CrawlService jobCrawl(TravisCrawler crawler, BaseCrawlerMessage crawlerDataMessage) throws IOException {
        return new TravisJobCrawl(
            crawler,
            deserialize(crawler.getMapper(), crawlerDataMessage, TravisJobMessage.class),
            crawlerDataMessage);
    }

    @Override
    public CrawlService getInstance(TravisCrawler crawler, BaseCrawlerMessage message) throws CrawlerWorkException {
        try {
            final CrawlService crawlService;
            // Keys are lower-cased before matching, so "TravisJobMessage" and "travisjobmessage"
            // both select jobCrawl. The case labels must therefore stay lower-case or they can
            // never match. A null data key throws NullPointerException here, which the IOException
            // handler does not catch.
            switch (message.getDataKey().toLowerCase()) {
                case "travisjobmessage":
                    crawlService = jobCrawl(crawler, message);
                    break;
                case "travisbuildsmessage":
                    crawlService = buildsCrawl(crawler, message);
                    break;
                case "travisbuildmessage":
                    crawlService = buildCrawl(crawler, message);
                    break;
                case "travisbuildjobsmessage":
                    crawlService = buildJobsCrawl(crawler, message);
                    break;
                case "travisbuildjobmessage":
                    crawlService = buildJobCrawl(crawler, message);
                    break;
                default:
                    // A key matching none of the five cases, such as a misspelt class name, ends
                    // here with no crawl built.
                    throw new CrawlerWorkException("No Crawler implementation found.");
            }
            return crawlService;
        } catch (IOException e) {
            // An IOException means the payload could not be read as the target message class; it
            // is wrapped with its cause kept.
            throw new CrawlerWorkException(e);
        }
    }

}
