/*
 * Page of repositories, read into the shared paged collection shape.
 */
package com.torrotro.agatha.crawlers.bitbucket.models.dtos;

import com.torrotro.agatha.crawlers.bitbucket.models.Repository;

public class RepoResponse extends CollectionResponse<Repository> {

}
