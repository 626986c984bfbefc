package com.torrotro.impact.api;

/**
 * HTTP requests a crawler made to its remote service, and the milliseconds they took, since the previous ack.
 */
public class PerformaceStats {
    private long requests;
    private long timeSpent;

    public long getRequests() {
        return requests;
    }

    public PerformaceStats setRequests(long requests) {
        this.requests = requests;
        return this;
    }

    public long getTimeSpent() {
        return timeSpent;
    }

    public PerformaceStats setTimeSpent(long timeSpent) {
        this.timeSpent = timeSpent;
        return this;
    }
}
