/*
 * One Travis page of repositories read from the "repositories" key; an absent key leaves the list
 * null, and paging comes from the inherited hasNext.
 */
package com.torrotro.agatha.crawlers.travis.models.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.torrotro.agatha.crawlers.travis.models.Repository;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ReposResponse extends CollectionResponse {

    @JsonProperty("repositories")
    private List<Repository> repositories;

    public List<Repository> getRepositories() {
        return repositories;
    }
}
