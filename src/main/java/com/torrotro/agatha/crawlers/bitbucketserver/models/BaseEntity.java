/*
 * Serializable base model whose Jackson mapping ignores unknown JSON properties.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseEntity implements Serializable {
}
