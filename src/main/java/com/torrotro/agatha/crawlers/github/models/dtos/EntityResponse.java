/*
 * Empty abstract base, typed by a GithubBaseEntity subtype, that declares no members of its own.
 */
package com.torrotro.agatha.crawlers.github.models.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.torrotro.agatha.crawlers.github.models.GithubBaseEntity;

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class EntityResponse<T extends GithubBaseEntity> {
}
