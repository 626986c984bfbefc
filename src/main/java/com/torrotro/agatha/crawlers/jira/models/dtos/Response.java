/*
 * Abstract response contract that exposes a list of BaseEntity values with first and last access.
 * JiraBaseCrawl.isEmpty tests getValues for null or empty.
 */
package com.torrotro.agatha.crawlers.jira.models.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.torrotro.agatha.crawlers.shared.models.BaseEntity;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class Response<T extends BaseEntity> {

  public abstract List<T> getValues();


  public abstract T getLast();

  public abstract T getFirst();

  public abstract void setValues(List<T> values);
}
