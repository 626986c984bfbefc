/*
 * Extends BaseCrawlerMessage directly rather than JiraCrawlMessage, so it carries no base URL.
 */
package com.torrotro.agatha.crawlers.jira.messages;

import com.torrotro.impact.api.BaseCrawlerMessage;

public class JiraProbeMessage extends BaseCrawlerMessage<JiraProbeMessage> {

}
