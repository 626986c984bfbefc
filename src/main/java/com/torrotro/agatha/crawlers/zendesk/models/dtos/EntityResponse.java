/*
 * Base type for Jackson-mapped response bodies; unknown JSON properties are skipped, so they do
 * not fail deserialization.
 */
package com.torrotro.agatha.crawlers.zendesk.models.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.torrotro.agatha.crawlers.zendesk.models.ZendeskBaseEntity;

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class EntityResponse<T extends ZendeskBaseEntity> {
}
