/*
 * Handles the starting Jira crawl message: it logs the crawler's endpoint and hands off to a
 * fields crawl task, which is the only work done here.
 */
package com.torrotro.agatha.crawlers.jira.services.crawl;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.jira.JiraCrawler;
import com.torrotro.agatha.crawlers.jira.messages.JiraCrawlMessage;
import com.torrotro.agatha.crawlers.jira.messages.JiraFieldsCrawlMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraLaunchCrawl extends JiraBaseCrawl<JiraCrawlMessage> {
    private static final Logger logger = LoggerFactory.getLogger(JiraLaunchCrawl.class);

    public JiraLaunchCrawl(JiraCrawler crawler, JiraCrawlMessage message) {
        // No data message is passed to the base crawl, so this task runs with a null dataMessage.
        super(crawler, message, null);
    }

    @Override
    public void execute() throws CrawlerWorkException {
        logger.info("Got Jira server crawl message for URL[{}]", crawler.getEndpoint());
        startFieldsCrawl();
    }

    private void startFieldsCrawl() throws CrawlerWorkException{
        startCrawlTask(JiraFieldsCrawlMessage.class);
    }
}
