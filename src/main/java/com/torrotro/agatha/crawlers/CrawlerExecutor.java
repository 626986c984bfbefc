package com.torrotro.agatha.crawlers;

import com.torrotro.agatha.AgathaConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Start of every crawler's main: one crawler per configured thread, stopped by a shutdown hook.
 * When all have ended, the shared ingestion client is shut down once.
 */
public class CrawlerExecutor {
    private static final Logger logger = LoggerFactory.getLogger(CrawlerExecutor.class);

    private final Supplier<? extends AbstractCrawler<?, ?, ?>> crawlerSupplier;

    public CrawlerExecutor(Supplier<? extends AbstractCrawler<?, ?, ?>> crawlerSupplier) {
        this.crawlerSupplier = crawlerSupplier;
    }

    public void execute() {
        List<AbstractCrawler<?, ?, ?>> crawlers = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();
        for (int i = 0; i < AgathaConfiguration.getCrawlerThreads(); i++) {
            AbstractCrawler<?, ?, ?> crawler = crawlerSupplier.get();
            crawlers.add(crawler);
            threads.add(new Thread(crawler, crawler.getPluginId() + "-" + i));
        }
        // The hook lets each crawler finish its current job before the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            crawlers.forEach(AbstractCrawler::stop);
            join(threads);
        }));
        threads.forEach(Thread::start);
        join(threads);
        crawlers.get(0).getIngestionApi().shutdown();
    }

    private static void join(List<Thread> threads) {
        for (Thread thread : threads) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                logger.warn("Interrupted while waiting for crawler thread {}", thread.getName());
            }
        }
    }
}
