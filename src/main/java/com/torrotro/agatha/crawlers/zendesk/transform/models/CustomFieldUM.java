/*
 * Holds the custom field catalogue that is sent as a FIELDS entity. It is a map from field id to
 * FieldDetails, and each FieldDetails carries a type name and a Title wrapping the display name.
 * CustomFieldConverter fills the map through getFields and the newInstance factory.
 */
package com.torrotro.agatha.crawlers.zendesk.transform.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.torrotro.agatha.crawlers.shared.models.BaseUM;

import java.util.HashMap;
import java.util.Map;

public class CustomFieldUM extends BaseUM {
    /**
     * Starts as an empty map so callers can put into getFields at once. Calling setFields with
     * null removes that guarantee.
     */
    private Map<String, FieldDetails> fields = new HashMap<>();

    /**
     * Returns the live map, not a copy, so puts made by callers change this object.
     */
    public Map<String, FieldDetails> getFields() {
        return fields;
    }

    public void setFields(Map<String, FieldDetails> fields) {
        this.fields = fields;
    }

    public static class FieldDetails {
        private String type;
        private Title title;

        public String getType() {
            return type;
        }

        public FieldDetails setType(String type) {
            this.type = type;
            return this;
        }

        public Title getTitle() {
            return title;
        }

        public FieldDetails setTitle(Title title) {
            this.title = title;
            return this;
        }

        public static class Title {
            private String displayName;

            public Title(String displayName) {
                this.displayName = displayName;
            }

            public String getDisplayName() {
                return displayName;
            }

            public Title setDisplayName(String displayName) {
                this.displayName = displayName;
                return this;
            }
        }

        @JsonIgnore
        public static FieldDetails newInstance(String type, String displayName) {
            return new FieldDetails().setType(type).setTitle(new Title(displayName));
        }
    }
}
