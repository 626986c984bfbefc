/*
 * Supplies crawler settings from XLINSIGHT_* environment variables, reading them again on every
 * call, so nothing is cached. String settings fall back to a default when unset or blank. Numeric
 * settings parse the value or its default. The API password has no default and throws when absent.
 */
package com.torrotro.agatha;

/**
 * Crawler settings, read from XLINSIGHT_* environment variables each time a getter is called.
 * Every setting but the ingestion API password has a default.
 */
public final class AgathaConfiguration {

    private AgathaConfiguration() {
    }

    /**
     * Blank or whitespace-only values count as unset; set values come back trimmed, so " 8 "
     * becomes "8".
     */
    private static String env(String name, String defaultValue) {
        String value = System.getenv(name);
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }

    private static int intEnv(String name, int defaultValue) {
        // A non-numeric value such as "abc" makes parseInt throw NumberFormatException to the
        // caller instead of falling back to the default.
        return Integer.parseInt(env(name, String.valueOf(defaultValue)));
    }

    public static String getTenantId() {
        return env("XLINSIGHT_TENANT_ID", "default");
    }

    public static String getNetworkId() {
        return env("XLINSIGHT_NETWORK_ID", "default");
    }

    public static int getCrawlMaxYearsBack() {
        return intEnv("XLINSIGHT_CRAWL_YEARS_BACK", 2);
    }

    public static int getCrawlerSleepMs() {
        return intEnv("XLINSIGHT_CRAWLER_SLEEP_MS", 1000);
    }

    public static int getCrawlerRetryDelayMin() {
        return intEnv("XLINSIGHT_CRAWLER_RETRY_DELAY_MIN", 10);
    }

    public static int getCrawlerMaxRetry() {
        return intEnv("XLINSIGHT_CRAWLER_MAX_RETRY", 3);
    }

    /**
     * At least one: the plugins' caches use it as their concurrency level.
     */
    public static int getCrawlerThreads() {
        // Zero or negative values become 1, so "-3" gives 1.
        return Math.max(1, intEnv("XLINSIGHT_CRAWLER_THREADS", 1));
    }

    public static String getDefaultApiUsername() {
        return env("XLINSIGHT_API_USERNAME", "admin");
    }

    public static String getDefaultApiPassword() {
        // Unlike env, the password is not trimmed, and a value made only of spaces is accepted as
        // it is.
        String password = System.getenv("XLINSIGHT_API_PASSWORD");
        if (password == null || password.isEmpty()) {
            throw new IllegalStateException("XLINSIGHT_API_PASSWORD is not set");
        }
        return password;
    }

    public static String getIngestionRestHost() {
        return env("XLINSIGHT_INGESTION_REST_HOST", "localhost");
    }

    public static int getIngestionRestPort() {
        return intEnv("XLINSIGHT_INGESTION_REST_PORT", 8443);
    }
}
