package com.torrotro.agatha.crawlers.jira.extractor;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Holds a value that may be a single string or a list of strings,
 * so that it can always be returned as a list.
 */
public class ValueHolder {
  private Object value;

  public ValueHolder(Object o) {
    this.value = o;
  }

  public ValueHolder() {

  }

  public Object getValue() {
    return value;
  }

  public ValueHolder setValue(Object value) {
    this.value = value;
    return this;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof ValueHolder && Objects.equals(value, ((ValueHolder) obj).value);
  }

  /**
   * Returns a new list on every call: empty when no value is held, a one-element list for a single
   * string, otherwise the held list with empty strings dropped.
   */
  public List<String> castToList() {
    if (value == null) {
      return new ArrayList<>();
    } else if (value instanceof String) {
      return Lists.newArrayList((String) value);
    }
    return (((List<String>)value).stream().filter(x -> !x.equals(""))).collect(Collectors.toList());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(value);
  }
}
