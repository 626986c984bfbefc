/*
 * Static helpers that build slash-joined data ids, format dates as ISO-8601 in UTC and parse ISO
 * date strings into epoch milliseconds.
 */
package com.torrotro.agatha.crawlers.bitbucket;

import com.google.common.base.Joiner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;

public class BitbucketUtil {
    private BitbucketUtil() {
        // hide constructor
    }

    public static String generateDataId(final String... args) {
        // Null parts become the text "null", so ("a", null, "b") gives "a/null/b".
        Joiner joiner = Joiner.on("/").useForNull("null");
        List<String> paths = Arrays.asList(args);
        return joiner.join(paths);
    }

    public static String iso8601FormatDate(final Date date) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // 'Z' is a literal, which is only correct because of the UTC zone set next.
        SimpleDateFormat iso8601format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso8601format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return iso8601format.format(date);
    }

    public static Long asDate(String date) {
        // Joda parses the ISO-8601 text, applying any offset in it, and the result is milliseconds
        // since the epoch.
        return new DateTime(date).toDate().getTime();
    }
}
