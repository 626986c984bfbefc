/*
 * Builds the crawl service for a Jira data message. The message's data key selects a fields,
 * issues or single-issue crawl. The message body is then deserialized with the crawler's mapper
 * into the matching message class, and that object is handed to the new service together with the
 * crawler and the original message.
 */
package com.torrotro.agatha.crawlers.jira.components.factories;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.jira.JiraCrawler;
import com.torrotro.agatha.crawlers.jira.messages.JiraFieldsCrawlMessage;
import com.torrotro.agatha.crawlers.jira.messages.JiraIssueCrawlMessage;
import com.torrotro.agatha.crawlers.jira.messages.JiraIssuesCrawlMessage;
import com.torrotro.agatha.crawlers.jira.services.crawl.JiraFieldsCrawl;
import com.torrotro.agatha.crawlers.jira.services.crawl.JiraIssueCrawl;
import com.torrotro.agatha.crawlers.jira.services.crawl.JiraIssuesCrawl;
import com.torrotro.agatha.crawlers.shared.components.BaseCrawlFactory;
import com.torrotro.agatha.crawlers.shared.components.CrawlService;
import com.torrotro.impact.api.BaseCrawlerMessage;

import java.io.IOException;

public class JiraCrawlFactory extends BaseCrawlFactory<JiraCrawler> {
    @Override
    public CrawlService getInstance(JiraCrawler crawler, BaseCrawlerMessage message) throws CrawlerWorkException {
        CrawlService jiraCrawl = null;
        try {
            // The data key is lowercased, so each case string matches the simple name of its
            // message class in any letter case; a null data key throws NullPointerException here.
            switch (message.getDataKey().toLowerCase()) {
                case "jirafieldscrawlmessage":
                    jiraCrawl = fieldCrawl(crawler, message);
                    break;
                case "jiraissuescrawlmessage":
                    jiraCrawl = issuesCrawl(crawler, message);
                    break;
                case "jiraissuecrawlmessage":
                    jiraCrawl = issueCrawl(crawler, message);
                    break;
            }
            // An unrecognised data key falls through the switch and null is returned, so the
            // caller gets no service rather than an exception.
            return jiraCrawl;
        } catch (IOException e) {
            throw new CrawlerWorkException(e);
        }
    }

    private CrawlService issueCrawl(JiraCrawler crawler, BaseCrawlerMessage crawlerDataMessage) throws IOException {
        // Only the single-issue crawl also receives the mapper itself.
        return new JiraIssueCrawl(crawler, deserialize(crawler.getMapper(), crawlerDataMessage, JiraIssueCrawlMessage.class), crawlerDataMessage, crawler.getMapper());
    }

    private CrawlService issuesCrawl(JiraCrawler crawler, BaseCrawlerMessage crawlerDataMessage) throws IOException {
        return new JiraIssuesCrawl(crawler, deserialize(crawler.getMapper(), crawlerDataMessage, JiraIssuesCrawlMessage.class), crawlerDataMessage);
    }

    private CrawlService fieldCrawl(JiraCrawler crawler, BaseCrawlerMessage crawlerDataMessage) throws IOException {
        return new JiraFieldsCrawl(crawler, deserialize(crawler.getMapper(), crawlerDataMessage, JiraFieldsCrawlMessage.class), crawlerDataMessage);
    }
}
