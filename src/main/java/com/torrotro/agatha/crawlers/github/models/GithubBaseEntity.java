/*
 * Shared Jackson base for the GitHub models. It adds the resource's url string to the BaseEntity
 * fields and skips unknown JSON properties. setUrl returns GithubBaseEntity, so a chain that
 * passes through it loses the subclass type.
 */
package com.torrotro.agatha.crawlers.github.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.torrotro.agatha.crawlers.shared.models.BaseEntity;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GithubBaseEntity extends BaseEntity {

    private String url;

    public String getUrl() {
        return url;
    }

    public GithubBaseEntity setUrl(String url) {
        this.url = url;
        return this;
    }
}
