/*
 * Bookkeeping that travels with a job: a failure count with the last error, a delay before it is
 * handed out again, and the incremental flag and run timestamp that PushCrawlerUMDataHelper copies
 * into every data push.
 */
package com.torrotro.impact.api;

public class CrawlerJobMetadata {
    /**
     * Starts at 0; the primitive fields mean values absent from the JSON read as 0 or false, not
     * null.
     */
    private int failures;
    private String errorMessage;
    /**
     * Epoch milliseconds before which the job is not handed out again.
     */
    private long delayUntil;
    private boolean incremental;
    /**
     * Copied unchanged into the push payload; the test sets 7 and reads 7 back.
     */
    private long runTimestamp;

    public int getFailures() {
        return failures;
    }

    public CrawlerJobMetadata setFailures(int failures) {
        this.failures = failures;
        return this;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public CrawlerJobMetadata setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }

    public long getDelayUntil() {
        return delayUntil;
    }

    public CrawlerJobMetadata setDelayUntil(long delayUntil) {
        this.delayUntil = delayUntil;
        return this;
    }

    public boolean isIncremental() {
        return incremental;
    }

    public CrawlerJobMetadata setIncremental(boolean incremental) {
        this.incremental = incremental;
        return this;
    }

    public long getRunTimestamp() {
        return runTimestamp;
    }

    public CrawlerJobMetadata setRunTimestamp(long runTimestamp) {
        this.runTimestamp = runTimestamp;
        return this;
    }
}
