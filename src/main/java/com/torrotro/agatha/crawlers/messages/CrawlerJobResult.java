/*
 * Outcome of one crawler job, built only through the two factories: success() carries no message,
 * and fail keeps whatever text it is given, so a null message still yields a failed result.
 */
package com.torrotro.agatha.crawlers.messages;

public class CrawlerJobResult {
    private final boolean success;
    private final String errorMessage;

    private CrawlerJobResult(boolean success, String errorMessage) {
        this.success = success;
        this.errorMessage = errorMessage;
    }

    public static CrawlerJobResult success() {
        return new CrawlerJobResult(true, null);
    }

    public static CrawlerJobResult fail(String errorMessage) {
        return new CrawlerJobResult(false, errorMessage);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
