package com.torrotro.agatha.crawlers.bitbucket.messages;

/**
 * <p/>
 * Bitbucket Tags JobMessage
 */
public class BitbucketTagsJobMessage extends BitbucketRepoJobMessage {
}
