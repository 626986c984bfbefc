package com.torrotro.agatha.crawlers.jira.extractor;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ValueHolder {
    private Object value;

    public ValueHolder(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return value.equals(o);
    }

    // A single string becomes a one-element list; a list loses its empty strings.
    public List<String> castToList() {
        // A null value gives a new empty list rather than null.
        if (value == null) {
            return new ArrayList<>();
        }

        if (value instanceof String) {
            return Lists.newArrayList((String) value);
        } else {
            // Any non-String value is taken as a list of strings; filtering builds a new list and
            // leaves the held list unchanged.
            return ((List<String>) value).stream().filter(s -> !s.equals("")).collect(Collectors.toList());
        }
    }

    @Override
    public int hashCode() {
        // Delegates to the wrapped value, as equals does.
        return value.hashCode();
    }
}
