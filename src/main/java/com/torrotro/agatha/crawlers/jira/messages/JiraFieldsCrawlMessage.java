/*
 * Adds no members; JiraFieldsCrawl is typed to take this message.
 */
package com.torrotro.agatha.crawlers.jira.messages;

public class JiraFieldsCrawlMessage extends JiraCrawlMessage {
}
