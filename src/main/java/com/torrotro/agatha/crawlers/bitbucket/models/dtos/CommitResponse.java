/*
 * Page of commits from a commit listing; unknown JSON fields are ignored.
 */
package com.torrotro.agatha.crawlers.bitbucket.models.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.torrotro.agatha.crawlers.bitbucket.models.Commit;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CommitResponse extends CollectionResponse<Commit> {
}
