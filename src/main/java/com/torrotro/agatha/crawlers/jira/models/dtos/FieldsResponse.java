/*
 * Jackson target holding a list of field models, read from the JSON property "issues", with
 * unknown properties ignored.
 */
package com.torrotro.agatha.crawlers.jira.models.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.torrotro.agatha.crawlers.jira.models.FieldModel;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FieldsResponse extends Response<FieldModel> {

  @JsonProperty("issues")
  private List<FieldModel> values;

  /**
   * Throws IndexOutOfBoundsException on an empty list and NullPointerException if no list was ever
   * set; getFirst behaves the same way.
   */
  @Override
  public FieldModel getLast() {
    return values.get(values.size() - 1);
  }

  @Override
  public FieldModel getFirst() {
    return values.get(0);
  }

  @Override
  public List<FieldModel> getValues() {
    return values;
  }

  @Override
  public void setValues(List<FieldModel> values) {
    this.values = values;
  }
}
