/*
 * Typed page of PullRequest values built on the generic Response wrapper.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.models.dtos;

import com.torrotro.agatha.crawlers.bitbucketserver.models.PullRequest;

public class PRsResponse extends Response<PullRequest> {
}
