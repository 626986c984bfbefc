/*
 * Checks that StackdriverLogbackLayout renders logback events as single JSON lines whose fields
 * match stored JSON resources. setupLogback wires the layout into an in-memory appender attached,
 * non-additively, to the logger for LogbackTester. One test logs from a named thread and compares
 * three lines field by field. The other logs through AgathaLogger and checks that the source
 * location names the calling test method rather than the wrapper.
 */
package com.torrotro.agatha.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.OutputStreamAppender;
import ch.qos.logback.core.encoder.LayoutWrappingEncoder;

import com.jayway.jsonpath.JsonPath;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.LoggerFactory;

public class StackdriverLogbackLayoutTest {

    private TestAppender testAppender;
    private Logger testLogger;

    @Before
    public void setupLogback() throws Exception {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();

        StackdriverLogbackLayout testedLayout = new StackdriverLogbackLayout();
        // With %msg, the message field holds only the logged text, which the expected resources
        // are matched against.
        testedLayout.setPattern("%msg");
        testedLayout.setServiceName("myservice");
        testedLayout.setServiceVersion("1.0.0");

        testAppender = new TestAppender(context, testedLayout);

        testAppender.start();

        // The AgathaLogger test only sees output if the wrapper resolves to this same
        // LogbackTester logger.
        testLogger = context.getLogger(LogbackTester.class);
        testLogger.addAppender(testAppender);
        testLogger.setLevel(Level.DEBUG);
        // Turning additivity off keeps events out of root appenders, so they are written only into
        // the test buffer.
        testLogger.setAdditive(false);
    }

    @Test
    public void testMessageFormatFromILoggingEvent() throws Exception {
        // The thread name must match the thread field in the expected JSON, and join makes sure
        // all three events are written before the buffer is read.
        Thread logTestThread = new Thread(new LogbackTester(testLogger), "logTestThread");
        logTestThread.start();
        logTestThread.join();
        // Expects one JSON object per line in info, debug, error order, matching resources 0, 1
        // and 2.
        String[] logMessages = testAppender.getLogOutput().split("\n");
        System.out.println(testAppender.getLogOutput());
        assertLogMessage("Info message output doesn't match expected", loadLogMessage(0), logMessages[0]);
        assertLogMessage("Debug message output doesn't match expected", loadLogMessage(1), logMessages[1]);
        assertLogMessage("Error message output doesn't match expected", loadLogMessage(2), logMessages[2]);
    }

    @Test
    public void entryLoggedThroughAgathaLoggerNamesItsCaller() throws Exception {
        AgathaLogger.getLogger(null, LogbackTester.class).info("Through the wrapper");
        String logMessage = testAppender.getLogOutput();
        // The file and function must be this test's, so the layout has to skip the wrapper's
        // frames when it finds the caller.
        Assert.assertEquals("StackdriverLogbackLayoutTest.java", JsonPath.read(logMessage, "sourceLocation.file"));
        Assert.assertEquals(getClass().getName() + ".entryLoggedThroughAgathaLoggerNamesItsCaller",
                JsonPath.read(logMessage, "sourceLocation.function"));
    }

    /**
     * The message is checked only by containment, while every other field must match exactly.
     */
    private void assertLogMessage(String message, String expected, String actual) {
        assertPropContains(message, expected, actual, "message");
        assertProp(message, expected, actual, "thread");
        assertProp(message, expected, actual, "severity");
        assertProp(message, expected, actual, "sourceLocation.file");
        assertProp(message, expected, actual, "sourceLocation.line");
        assertProp(message, expected, actual, "sourceLocation.function");
        assertProp(message, expected, actual, "serviceContext.service");
        assertProp(message, expected, actual, "serviceContext.version");
    }

    private void assertProp(String message, String expected, String actual, String prop) {
        Assert.assertEquals(message, JsonPath.read(expected, prop), (String) JsonPath.read(actual, prop));
    }

    private void assertPropContains(String message, String expected, String actual, String prop) {
        Assert.assertTrue(message, ((String) JsonPath.read(actual, prop)).contains((CharSequence) JsonPath.read(expected, prop)));
    }

    private String loadLogMessage(int index) throws IOException {
        // The resource path is relative to this class's package, for example
        // logback-logmessage-0.json.
        try (InputStream is = getClass().getResourceAsStream("logback-logmessage-" + index + ".json")) {
            return IOUtils.toString(is, Charset.defaultCharset());
        }
    }

    /**
     * Writes into a byte array with immediate flush so getLogOutput sees every event without
     * stopping the appender. The layout and the encoder each get the context and are started
     * before the encoder is set.
     */
    static class TestAppender extends OutputStreamAppender<ILoggingEvent> {
        TestAppender(LoggerContext context, StackdriverLogbackLayout testedLayout) {
            setOutputStream(new ByteArrayOutputStream());
            setImmediateFlush(true);
            setContext(context);
            testedLayout.setContext(context);
            testedLayout.start();
            LayoutWrappingEncoder<ILoggingEvent> encoder = new LayoutWrappingEncoder<>();
            encoder.setLayout(testedLayout);
            encoder.setContext(context);
            encoder.start();
            setEncoder(encoder);
        }

        public String getLogOutput() throws UnsupportedEncodingException {
            ByteArrayOutputStream stream = (ByteArrayOutputStream) getOutputStream();
            // Decodes as UTF-8, so the appender's output is assumed to be UTF-8 encoded.
            return stream.toString("UTF-8");
        }
    }

}
