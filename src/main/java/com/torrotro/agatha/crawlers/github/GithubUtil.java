/*
 * Static helpers that build slash-joined identifiers and UTC timestamps for the GitHub crawler.
 */
package com.torrotro.agatha.crawlers.github;

import com.google.common.base.Joiner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class GithubUtil {
    private GithubUtil() {
    }

    /**
     * Joins every argument with '/' and writes a null argument as the text null, so ("org", null,
     * "7") gives "org/null/7".
     */
    public static String generateDataId(String... args) {
        Joiner joiner = Joiner.on("/").useForNull("null");
        List<String> paths = new LinkedList<>(Arrays.asList(args));
        return joiner.join(paths);
    }

    public static String iso8601FormatDate(Date date) {
        SimpleDateFormat iso8601format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // the 'Z' suffix marks UTC, so format in UTC
        iso8601format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return iso8601format.format(date);
    }
}
