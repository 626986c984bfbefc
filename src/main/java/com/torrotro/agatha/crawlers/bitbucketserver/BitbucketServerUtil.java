/*
 * Joins its arguments with "/" into one identifier and writes null elements as the text "null", so
 * ("PRJ", null, "repo") gives "PRJ/null/repo".
 */
package com.torrotro.agatha.crawlers.bitbucketserver;

import com.google.common.base.Joiner;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/** Utility class for helper static methods */
public class BitbucketServerUtil {

    private BitbucketServerUtil() {
    }

    public static String generateDataId(String... args) {
        Joiner joiner = Joiner.on("/").useForNull("null");
        List<String> paths = new LinkedList<>(Arrays.asList(args));
        return joiner.join(paths);
    }
}
