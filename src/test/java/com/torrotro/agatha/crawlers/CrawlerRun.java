package com.torrotro.agatha.crawlers;

import com.torrotro.stubs.IngestionStub;

/**
 * Test harness: runs a crawler's loop in a thread, as CrawlerExecutor does but without shutting the
 * shared ingestion client down, until the ingestion stand-in has no job waiting or leased.
 */
public final class CrawlerRun {
    private static final long TIMEOUT_MS = 60_000;

    private CrawlerRun() {
    }

    public static void runUntilIdle(AbstractCrawler<?, ?, ?> crawler, IngestionStub ingestion) {
        Thread thread = new Thread(crawler, crawler.getPluginId() + "-0");
        thread.start();
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        try {
            while (!ingestion.isIdle() && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            crawler.stop();
            thread.join(TIMEOUT_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            crawler.stop();
        }
        if (!ingestion.isIdle()) {
            throw new AssertionError("ingestion still has jobs after " + TIMEOUT_MS + " ms: " + ingestion.pushedJobs());
        }
    }
}
