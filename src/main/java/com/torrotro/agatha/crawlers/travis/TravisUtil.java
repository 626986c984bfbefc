package com.torrotro.agatha.crawlers.travis;

import com.google.common.base.Joiner;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.TimeZone;

public class TravisUtil {

    private TravisUtil() {
    }

    /**
     * Joins with "/", writing null parts as "null": ("org", null) gives "org/null".
     */
    public static String generateDataId(String... args) {
        return Joiner.on("/").useForNull("null").join(Arrays.asList(args));
    }

    /**
     * Null or empty input gives null (a job without a start time falls back to its build's);
     * otherwise a UTC time such as 2019-05-01T10:00:00Z.
     */
    public static Long dateAsLong(String date) throws CrawlerWorkException {
        try {
            if (null == date || date.isEmpty()) {
                return null;
            }
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            return simpleDateFormat.parse(date).getTime();
        } catch (ParseException e) {
            throw new CrawlerWorkException(e);
        }
    }
}
