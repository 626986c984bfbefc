/*
 * Counts the HTTP calls that pass through an OkHttp client and adds up their elapsed wall-clock
 * milliseconds in atomic counters. The getAndReset methods read each total and start it again from
 * zero.
 */
package com.torrotro.agatha.crawlers;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Interceptor;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatsInterceptor implements Interceptor {

    private static final Logger logger = LoggerFactory.getLogger(StatsInterceptor.class);

    private AtomicLong requests = new AtomicLong(0);
    private AtomicLong timeSpent = new AtomicLong(0);

    @Override
    public Response intercept( Chain chain ) throws IOException {

        long start = System.currentTimeMillis();

        // Counting in finally means calls that throw are also counted and timed.
        try {
            return chain.proceed( chain.request() );
        }
        finally {
            requests.incrementAndGet();
            timeSpent.addAndGet(System.currentTimeMillis() - start);
        }

    }


    /**
     * getAndSet reads and zeroes the counter in a single atomic step, so no increment falls
     * between the read and the reset.
     */
    public long getAndResetRequests() {
        return requests.getAndSet(0);
    }

    public long getAndResetTimeSpent() {
        return timeSpent.getAndSet(0);
    }
}
