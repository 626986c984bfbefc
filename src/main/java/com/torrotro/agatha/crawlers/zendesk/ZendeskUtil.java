/*
 * Static helpers for Zendesk crawling: joining parts into slash-separated data IDs, formatting a
 * date as a day string and parsing UTC timestamps to epoch milliseconds.
 */
package com.torrotro.agatha.crawlers.zendesk;

import com.google.common.base.Joiner;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

public class ZendeskUtil {

    private ZendeskUtil() {
    }

    public static String generateDataId(String... args) {
        // A null part becomes the text "null", so ("a", null, "b") gives "a/null/b".
        Joiner joiner = Joiner.on("/").useForNull("null");
        List<String> paths = new LinkedList<>(Arrays.asList(args));
        return joiner.join(paths);
    }

    public static String crawlDateFrom(Date validDate) {
        // Formats in the JVM default time zone.
        return new SimpleDateFormat("yyyy-MM-dd").format(validDate);
    }

    public static Long dateAsLong(String date) throws CrawlerWorkException {
        try {
            // A null or empty input returns null instead of throwing.
            if (null == date || date.isEmpty()) {
                return null;
            }
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            // The trailing Z is matched as a literal, so the time is read as GMT.
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            return simpleDateFormat.parse(date).getTime();
        } catch (ParseException e) {
            throw new CrawlerWorkException(e);
        }
    }
}
