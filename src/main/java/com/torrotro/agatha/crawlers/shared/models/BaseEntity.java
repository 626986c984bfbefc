package com.torrotro.agatha.crawlers.shared.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Base of the entities read from a remote service; unknown JSON fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseEntity implements Serializable {
}
