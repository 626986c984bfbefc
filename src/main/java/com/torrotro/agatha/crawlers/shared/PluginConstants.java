package com.torrotro.agatha.crawlers.shared;

/**
 * Values the plugins write into their records.
 */
public final class PluginConstants {

    private PluginConstants() {
    }

    public enum BuildStatus {
        PLANNED, RUNNING, SUCCEEDED, FAILED, SKIPPED, UNKNOWN
    }

    /**
     * Type of a custom field, by the name written into the FIELDS record.
     */
    public enum FieldType {
        DOUBLE("double"), MULTI_SELECT("multi_select"), LONG("long"), STRING_NOT_ANALYZED("string_not_analyzed");

        private final String name;

        FieldType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
