package com.torrotro.agatha.logging;

import com.torrotro.agatha.AgathaConfiguration;
import com.torrotro.agatha.crawlers.AbstractCrawler;
import com.torrotro.impact.api.ReportCrawlerLogMessageRequestVM;

import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.slf4j.helpers.MessageFormatter;
import org.slf4j.spi.LocationAwareLogger;

/**
 * slf4j logger of a crawler. When the job's crawler config enables log reporting, entries at or
 * above the current report level are also sent to the crawler's ingestion API.
 */
public class AgathaLogger {

    // Named to the logging backend as the wrapper, so an entry's source location is its caller
    private static final String FQCN = AgathaLogger.class.getName();

    private final LocationAwareLogger logger;
    private final Object owner;
    private volatile boolean logReportingEnabled;
    private volatile Level currentLogReportLevel = Level.ERROR;
    private volatile String pluginId;
    private volatile String networkId;
    private volatile String dataSourceId;

    private AgathaLogger(Object owner, Class<?> clazz) {
        this.owner = owner;
        this.logger = (LocationAwareLogger) LoggerFactory.getLogger(clazz);
    }

    /**
     * The owner is the crawler whose ingestion API receives the reported entries; it is looked
     * up when an entry is reported, since the logger is made before the crawler's API is set.
     */
    public static AgathaLogger getLogger(Object owner, Class<?> clazz) {
        return new AgathaLogger(owner, clazz);
    }

    public void setLogReportingEnabled(boolean logReportingEnabled) {
        this.logReportingEnabled = logReportingEnabled;
    }

    public void setCurrentLogReportLevel(String level) {
        if (level != null) {
            this.currentLogReportLevel = Level.valueOf(level.trim().toUpperCase());
        }
    }

    public void setDataSourceDetails(String pluginId, String networkId, String dataSourceId) {
        this.pluginId = pluginId;
        this.networkId = networkId;
        this.dataSourceId = dataSourceId;
    }

    public void debug(String format, Object... args) {
        log(Level.DEBUG, format, args);
    }

    public void info(String format, Object... args) {
        log(Level.INFO, format, args);
    }

    public void warn(String format, Object... args) {
        log(Level.WARN, format, args);
    }

    public void error(String format, Object... args) {
        log(Level.ERROR, format, args);
    }

    private void log(Level level, String format, Object[] args) {
        logger.log(null, FQCN, level.toInt(), format, args, null);
        report(level, format, args);
    }

    private void report(Level level, String format, Object[] args) {
        if (!logReportingEnabled || level.toInt() < currentLogReportLevel.toInt()
                || !(owner instanceof AbstractCrawler) || ((AbstractCrawler<?, ?, ?>) owner).getIngestionApi() == null) {
            return;
        }
        ReportCrawlerLogMessageRequestVM entry = new ReportCrawlerLogMessageRequestVM()
                .setTenantId(AgathaConfiguration.getTenantId())
                .setPluginId(pluginId)
                .setNetworkId(networkId)
                .setDataSourceId(dataSourceId)
                .setLevel(level.name())
                .setMessage(MessageFormatter.arrayFormat(format, args).getMessage())
                .setTimestamp(System.currentTimeMillis());
        try {
            ((AbstractCrawler<?, ?, ?>) owner).getIngestionApi().reportCrawlerLog(entry);
        } catch (Exception e) {
            logger.warn("Could not report a crawler log entry: {}", e.getMessage());
        }
    }
}
