/*
 * Typed page of Commit values built on the generic Response wrapper.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.models.dtos;

import com.torrotro.agatha.crawlers.bitbucketserver.models.Commit;

public class CommitsResponse extends Response<Commit> {
}
