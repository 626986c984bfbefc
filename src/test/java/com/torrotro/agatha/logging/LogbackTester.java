package com.torrotro.agatha.logging;

import org.slf4j.Logger;

/**
 * Logs one info, one debug and one error entry, in that order; the expected JSON lines are the
 * logback-logmessage-N.json resources.
 */
public class LogbackTester implements Runnable {

    private final Logger logger;

    public LogbackTester(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void run() {
        logger.info("Info message");
        logger.debug("Debug message");
        logger.error("Error message");
    }
}
