/*
 * Job message for a repository's pull request list; it adds no fields and uses the team message's
 * crawlUrl.
 */
package com.torrotro.agatha.crawlers.bitbucket.messages;

public class BitbucketPRsJobMessage extends BitbucketRepoJobMessage {

}
