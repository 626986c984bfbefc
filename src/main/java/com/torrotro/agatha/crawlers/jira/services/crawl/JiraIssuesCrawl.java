/*
 * Crawls one page of Jira issues per message and sends follow-up task messages: a per-issue crawl
 * message for each issue the crawler does not already know, and at most one further page message
 * chosen by handleNextMessage. Pages overlap by one issue: each next page starts on the previous
 * page's last issue, and execute checks that issue's id against the new page's first result,
 * stepping the offset back by one on a mismatch. When a message carries no last-updated date, its
 * page is used only to derive one or to retry with a larger limit, and paging then proceeds under
 * that date.
 */
package com.torrotro.agatha.crawlers.jira.services.crawl;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.jira.JiraCrawler;
import com.torrotro.agatha.crawlers.jira.components.constants.JiraConstants;
import com.torrotro.agatha.crawlers.jira.components.helpers.JiraUrlHelper;
import com.torrotro.agatha.crawlers.jira.messages.JiraIssueCrawlMessage;
import com.torrotro.agatha.crawlers.jira.messages.JiraIssuesCrawlMessage;
import com.torrotro.agatha.crawlers.jira.models.Issue;
import com.torrotro.agatha.crawlers.jira.models.dtos.IssuesResponse;
import com.torrotro.agatha.crawlers.shared.components.CrawledDataWrappedResponse;
import com.torrotro.impact.api.BaseCrawlerMessage;
import com.torrotro.impact.api.DataSourceTypeEnum;

import java.net.URL;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraIssuesCrawl extends JiraBaseCrawl<JiraIssuesCrawlMessage> implements OverlappingCrawl<JiraIssuesCrawlMessage, IssuesResponse, Issue> {

    private static final Logger logger = LoggerFactory.getLogger(JiraIssuesCrawl.class);

    /**
     * Minute precision; lastUpdatedDate prints through it after converting to UTC, and the text
     * travels in the message back into the issues URL.
     */
    private static final DateTimeFormatter issueDateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");

    public JiraIssuesCrawl(JiraCrawler crawler, JiraIssuesCrawlMessage message, BaseCrawlerMessage dataMessage) {
        super(crawler, message, dataMessage);
    }

    @Override
    public void execute() throws CrawlerWorkException {
        logger.debug("Process JiraIssuesCrawlMessage for endpoint {} ", message.getBaseUrl());
        CrawledDataWrappedResponse<IssuesResponse> crawlResponse = responseFetcher.fetchEntity(IssuesResponse.class, issuesURL());
        if (isEmpty(crawlResponse)) {
            return;
        }

        // On any page after the first, the first result must be the issue that closed the previous
        // page (see sendNextPageMessage); otherwise the same crawl is requested again one position
        // earlier.
        if (message.getStartAt() > 0 && !message.getOverLappingEntityId().equals(crawlResponse.getEntity().getFirst().getId())) {
            sendMessageWhenOverlappingNotEqual(message);
            return;
        }

        // Counts issues the crawler already knows with the same updated value; handleNextMessage
        // uses the count to stop incremental paging.
        int matchingVersions = 0;
        for (Issue issue : crawlResponse.getEntity().getValues()) {
            boolean isNotKnown = sendIssueJobMessage(issue);
            matchingVersions += isNotKnown ? 0 : 1;
        }
        handleNextMessage(message, crawlResponse.getEntity(), matchingVersions);
    }

    private boolean sendIssueJobMessage(Issue issue) throws CrawlerWorkException {
        try {
            // The known-check key is "ticket-" plus the issue id, compared against the string form
            // of the raw "updated" field; true means the issue is new or changed and gets its own
            // crawl message.
            boolean isNonKnown = crawler.decideToContinueBeforeCrawling(dataMessage, String.valueOf(issue.getFields().getFields().get("updated")), "ticket-" + issue.getId(), DataSourceTypeEnum.TICKET);
            if (isNonKnown) {
                JiraIssueCrawlMessage jiraIssueCrawlMessage = crawler.generateNewMessage(JiraIssueCrawlMessage.class, message)
                        .setId(issue.getId()).setUrl(issue.getSelf());
                jiraIssueCrawlMessage.setDataKey(JiraIssueCrawlMessage.class.getSimpleName());
                jiraIssueCrawlMessage.setMessageKey("z-" + issue.getId());
                crawler.sendCrawlerTaskMessage(jiraIssueCrawlMessage);
            }
            return isNonKnown;
        } catch (IllegalAccessException | InstantiationException e) {
            throw new CrawlerWorkException(e);
        }
    }

    @Override
    public JiraIssuesCrawlMessage newMessage() throws CrawlerWorkException {
        try {
            JiraIssuesCrawlMessage jiraIssuesCrawlMessage = crawler.generateNewMessage(JiraIssuesCrawlMessage.class, this.message);
            jiraIssuesCrawlMessage.setDataKey(jiraIssuesCrawlMessage.getClass().getSimpleName());
            return jiraIssuesCrawlMessage;
        } catch (IllegalAccessException | InstantiationException e) {
            throw new CrawlerWorkException(e) ;
        }
    }

    private URL issuesURL() throws CrawlerWorkException {
        return JiraUrlHelper.issuesURL(crawler.getEndpoint(), crawler.getYearsBack(), message.getMaxResults(),
                message.getStartAt(), message.getLastUpdatedDate());
    }

    /**
     * Returns the second-earliest distinct updated time. Example: updates at 10:00, 10:00, 11:30
     * and 12:00 reduce to three distinct values, and 11:30 is returned; a page whose issues all
     * share one time yields "".
     */
    @Override
    public String lastUpdatedDate(IssuesResponse response) {
        List<DateTime> values = response.getValues().stream()
                .map(issue -> issue.getFields().getFields().get("updated")).map(DateTime::new).distinct()
                .sorted().collect(Collectors.toList());
        if (values.size() < 2) {
            return "";
        }
        return issueDateFormatter.print(values.get(1).toDateTime(DateTimeZone.UTC));
    }

    @Override
    public void sendMessageWhenOverlappingNotEqual(JiraIssuesCrawlMessage message) throws CrawlerWorkException {
        JiraIssuesCrawlMessage newMessage = newMessage();
        logger.debug("Overlapping issue ID mismatched, retrying issue crawling with start at {}",message.getStartAt() - 1);
        newMessage.setStartAt(message.getStartAt() - 1)
                .setOverLappingEntityId(message.getOverLappingEntityId())
                .setMaxResults(message.getMaxResults())
                .setLastUpdatedDate(message.getLastUpdatedDate());

        logger.debug("Send message when overlapping not same - overlapping id - {}, offset - {}, lastUpdatedDate - {}, limit - {} message - {} ",
                message.getOverLappingEntityId(),
                message.getStartAt() - 1,
                message.getLastUpdatedDate(),
                message.getMaxResults(),
                newMessage.getClass().getSimpleName()
        );
        crawler.sendCrawlerTaskMessage(newMessage);
    }

    @Override
    public void sendMessageWithGreaterMaxLimit(JiraIssuesCrawlMessage message) throws CrawlerWorkException {
        // Restarts from offset 0 with the limit raised by JiraConstants.NEXT_INCREMENT, so the
        // next request fetches a larger first page.
        JiraIssuesCrawlMessage newMessage = newMessage();
        newMessage.setStartAt(0)
                .setMaxResults(message.getMaxResults() + JiraConstants.NEXT_INCREMENT);

        logger.debug("Send message with greater max limit with overlapping id - {}, limit - {} message - {} ",
                message.getOverLappingEntityId(),
                message.getMaxResults() + JiraConstants.NEXT_INCREMENT,
                newMessage.getClass().getSimpleName()
        );

        crawler.sendCrawlerTaskMessage(newMessage);
    }

    @Override
    public void handleNextMessage(JiraIssuesCrawlMessage message, IssuesResponse response, int matchedVersions)
            throws CrawlerWorkException {
        // With no date yet, the page only serves to derive one: either a date is found and the
        // crawl restarts under it from offset 0, or a full page is retried larger.
        if (message.getLastUpdatedDate() == null || message.getLastUpdatedDate().isEmpty()) {
            String updatedLessThan = lastUpdatedDate(response);
            if (updatedLessThan.isEmpty()) {
                // A short page already holds the whole window: only a full one is asked again, larger.
                if (response.getValues().size() >= message.getMaxResults()) sendMessageWithGreaterMaxLimit(message);
            } else {
                sendMessageWithLastUpdatedDate(updatedLessThan);
            }
        } else {
            // Resetting the count on the first page under a date means that page always continues
            // to the next when full, even in an incremental run where every issue was known.
            if (message.getStartAt() == 0) {
                matchedVersions = 0;
            }
            logger.info("{} issues of {} match known [updated] value", matchedVersions, response.getValues().size());

            int size = response.getValues().size();
            // Another page follows only a full page, and in an incremental run only if at least
            // one issue was new or changed; e.g. limit 50, 50 returned, 50 known stops paging.
            if ((message.getMaxResults() == size) && (!message.getMetadata().isIncremental() || matchedVersions < size)) {
                sendNextPageMessage(message, response);
            }
        }
    }

    @Override
    public void sendNextPageMessage(JiraIssuesCrawlMessage message, IssuesResponse response) throws CrawlerWorkException {
        // Minus one makes this page's last issue the next page's first: startAt 0 with 50 results
        // gives 49, and that issue's id becomes the overlapping id execute checks.
        int nextStartAt = message.getStartAt() + response.getValues().size() - 1;
        JiraIssuesCrawlMessage newMessage = newMessage();
        newMessage.setOverLappingEntityId(response.getLast().getId())
                .setStartAt(nextStartAt)
                .setLastUpdatedDate(message.getLastUpdatedDate());

        logger.debug("Send Next Page message with overlapping id - {}, offset - {} message - {} ",
                response.getLast().getId(),
                nextStartAt,
                newMessage.getClass().getSimpleName()
        );

        crawler.sendCrawlerTaskMessage(newMessage);
    }

    @Override
    public void sendMessageWithLastUpdatedDate(String updatedLessThan) throws CrawlerWorkException {
        JiraIssuesCrawlMessage newMessage = newMessage();
        // Restarts at offset 0 under the new date; the overlapping id and limit are not set here.
        newMessage.setStartAt(0)
                .setLastUpdatedDate(updatedLessThan);

        logger.debug("Send Message with lastupdateddate - {} message - {} ",
                updatedLessThan,
                newMessage.getClass().getSimpleName()
        );

        crawler.sendCrawlerTaskMessage(newMessage);
    }
}
