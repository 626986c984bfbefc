/*
 * Typed page of Repository values built on the generic Response wrapper.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.models.dtos;

import com.torrotro.agatha.crawlers.bitbucketserver.models.Repository;

public class ReposResponse extends Response<Repository> {
}
