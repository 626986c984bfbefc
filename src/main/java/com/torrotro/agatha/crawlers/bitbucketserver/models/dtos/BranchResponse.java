/*
 * Typed page of Branch values, read by the branch crawl.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.models.dtos;

import com.torrotro.agatha.crawlers.bitbucketserver.models.Branch;

public class BranchResponse extends Response<Branch> {
}
