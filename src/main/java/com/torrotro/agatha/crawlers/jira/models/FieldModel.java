/*
 * Binds one entry of Jira's field list; with getters only, it is filled solely by Jackson
 * deserialization, and unknown keys at either level are skipped.
 */
package com.torrotro.agatha.crawlers.jira.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.torrotro.agatha.crawlers.shared.models.BaseEntity;

/**
 * One entry of Jira's field list: id, display name and schema type.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FieldModel extends BaseEntity {

  private String id;
  private String name;
  private Schema schema;

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public Schema getSchema() {
    return schema;
  }

  /**
   * Only the schema's type name is kept.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Schema {
    private String type;

    public String getType() {
      return type;
    }
  }
}
