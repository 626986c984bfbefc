/*
 * Carries what a crawler needs to reach a data source. Credentials and filters start as empty
 * collections, so JSON that omits them still gives an empty list and map, though a setter or an
 * explicit JSON null can leave them null. getFilterValues covers that null case and returns an
 * empty list for unknown keys. CredentialsWrapper compares by value so equal username and password
 * pairs from separate pulls match as cache keys, and CrawlerConfig holds the log-reporting switch
 * and level.
 */
package com.torrotro.impact.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Endpoint, credentials, crawler config and filters of the data source a job belongs to.
 */
public class CrawlerCredentialsDTO {
    private String endpoint;
    /**
     * Starts empty so callers can iterate it even when the JSON carries no credentials.
     */
    private List<CredentialsWrapper> credentials = new ArrayList<>();
    private CrawlerConfig crawlerConfig;
    /**
     * Maps a filter name to its values; a HashMap, so filter order is not kept.
     */
    private Map<String, List<String>> filters = new HashMap<>();

    public String getEndpoint() {
        return endpoint;
    }

    public CrawlerCredentialsDTO setEndpoint(String endpoint) {
        this.endpoint = endpoint;
        return this;
    }

    public List<CredentialsWrapper> getCredentials() {
        return credentials;
    }

    public CrawlerCredentialsDTO setCredentials(List<CredentialsWrapper> credentials) {
        this.credentials = credentials;
        return this;
    }

    public CrawlerConfig getCrawlerConfig() {
        return crawlerConfig;
    }

    public CrawlerCredentialsDTO setCrawlerConfig(CrawlerConfig crawlerConfig) {
        this.crawlerConfig = crawlerConfig;
        return this;
    }

    public Map<String, List<String>> getFilters() {
        return filters;
    }

    public CrawlerCredentialsDTO setFilters(Map<String, List<String>> filters) {
        this.filters = filters;
        return this;
    }

    /**
     * The values of one filter, empty when the data source does not set it.
     */
    public List<String> getFilterValues(String key) {
        // Returns the list stored in the map, not a copy; the empty fallback is immutable.
        // Example: filters {branch=[main]} give [main] for branch and [] for tag, and a null map
        // gives [] for any key.
        return filters == null ? Collections.emptyList() : filters.getOrDefault(key, Collections.emptyList());
    }

    public static class CredentialsWrapper {
        private String username;
        private String password;

        /**
         * No-argument constructor for Jackson, which then fills the fields through the setters.
         */
        public CredentialsWrapper() {
        }

        /**
         * Builds a credential in code, as the tests do.
         */
        public CredentialsWrapper(String username, String password) {
            this.username = username;
            this.password = password;
        }

        public String getUsername() {
            return username;
        }

        public CredentialsWrapper setUsername(String username) {
            this.username = username;
            return this;
        }

        public String getPassword() {
            return password;
        }

        public CredentialsWrapper setPassword(String password) {
            this.password = password;
            return this;
        }

        // Value equality: each pull brings new instances, and the rate-limited crawlers key their
        // blocked-credentials cache by them.
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // instanceof also rejects null, and a subclass instance can compare equal.
            if (!(o instanceof CredentialsWrapper)) return false;
            CredentialsWrapper that = (CredentialsWrapper) o;
            // Objects.equals treats two null usernames, or two null passwords, as equal.
            return Objects.equals(username, that.username) && Objects.equals(password, that.password);
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields equals compares, so equal credentials find the same cache
            // entry; changing a field of an instance already used as a key would stop it being
            // found.
            return Objects.hash(username, password);
        }
    }

    /**
     * Per-data-source settings for reporting crawler log lines to ingestion.
     */
    public static class CrawlerConfig {
        private boolean logReportingEnabled;
        /**
         * A plain string; nothing here checks it against a set of levels.
         */
        private String curLogReportLevel;

        public boolean isLogReportingEnabled() {
            return logReportingEnabled;
        }

        public CrawlerConfig setLogReportingEnabled(boolean logReportingEnabled) {
            this.logReportingEnabled = logReportingEnabled;
            return this;
        }

        public String getCurLogReportLevel() {
            return curLogReportLevel;
        }

        public CrawlerConfig setCurLogReportLevel(String curLogReportLevel) {
            this.curLogReportLevel = curLogReportLevel;
            return this;
        }
    }
}
