/*
 * Page of Bitbucket branches, read into the shared paged collection shape.
 */
package com.torrotro.agatha.crawlers.bitbucket.models.dtos;

import com.torrotro.agatha.crawlers.bitbucket.models.Branch;

public class BranchResponse extends CollectionResponse<Branch> {

}
