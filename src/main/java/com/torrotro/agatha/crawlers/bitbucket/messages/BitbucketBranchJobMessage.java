package com.torrotro.agatha.crawlers.bitbucket.messages;

/**
 * <p/>
 * Bitbucket Branch JobMessage
 */
public class BitbucketBranchJobMessage extends BitbucketRepoJobMessage {
}
