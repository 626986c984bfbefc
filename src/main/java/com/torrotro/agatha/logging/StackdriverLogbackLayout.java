/*
 * Turns each logback event into one JSON object whose keys keep insertion order: the
 * pattern-formatted message, thread, mapped severity, epoch-millis timestamp, the caller's source
 * location when known, and the service context. Logback sets serviceName and serviceVersion from
 * the layout's configuration properties before use; left unset, they are written as null.
 */
package com.torrotro.agatha.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Logback layout writing each event as one line of Stackdriver structured-logging JSON; the
 * pattern formats the "message" field.
 */
public class StackdriverLogbackLayout extends PatternLayout {

    /**
     * One mapper shared by all calls; Jackson's ObjectMapper can serialize from many threads once
     * configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private String serviceName;
    private String serviceVersion;

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setServiceVersion(String serviceVersion) {
        this.serviceVersion = serviceVersion;
    }

    @Override
    public String doLayout(ILoggingEvent event) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("message", super.doLayout(event));
        entry.put("thread", event.getThreadName());
        entry.put("severity", severity(event.getLevel()));
        // Epoch millis written as a string, for example 1556704800000 becomes "1556704800000".
        entry.put("timestamp", String.valueOf(event.getTimeStamp()));
        // The first frame is the code that made the logging call; without caller data the
        // sourceLocation key is left out.
        StackTraceElement[] callerData = event.getCallerData();
        if (callerData != null && callerData.length > 0) {
            Map<String, String> sourceLocation = new LinkedHashMap<>();
            sourceLocation.put("file", callerData[0].getFileName());
            // Stackdriver takes the line as a string.
            sourceLocation.put("line", String.valueOf(callerData[0].getLineNumber()));
            sourceLocation.put("function", callerData[0].getClassName() + "." + callerData[0].getMethodName());
            entry.put("sourceLocation", sourceLocation);
        }
        Map<String, String> serviceContext = new LinkedHashMap<>();
        serviceContext.put("service", serviceName);
        serviceContext.put("version", serviceVersion);
        entry.put("serviceContext", serviceContext);
        try {
            // The trailing newline keeps each event on its own line of output.
            return MAPPER.writeValueAsString(entry) + "\n";
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Checks from the highest threshold down, so each level lands on the first it meets: ERROR
     * gives "ERROR", WARN gives "WARNING", INFO gives "INFO", DEBUG and TRACE give "DEBUG".
     */
    private static String severity(Level level) {
        if (level.isGreaterOrEqual(Level.ERROR)) {
            return "ERROR";
        }
        if (level.isGreaterOrEqual(Level.WARN)) {
            return "WARNING";
        }
        return level.isGreaterOrEqual(Level.INFO) ? "INFO" : "DEBUG";
    }
}
