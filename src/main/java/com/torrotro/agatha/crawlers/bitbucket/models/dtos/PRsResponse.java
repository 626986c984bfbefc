/*
 * Page of pull requests, read into the shared paged collection shape.
 */
package com.torrotro.agatha.crawlers.bitbucket.models.dtos;

import com.torrotro.agatha.crawlers.bitbucket.models.PullRequest;

public class PRsResponse extends CollectionResponse<PullRequest> {

}
