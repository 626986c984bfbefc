package com.torrotro.agatha.crawlers.bitbucketserver.models;

import java.util.List;

/**
 * The diff of one file: hunks of segments of lines.
 */
public class Diff extends BaseEntity {
    private List<Hunk> hunks;

    public List<Hunk> getHunks() {
        return hunks;
    }

    public static class Hunk {
        private List<Segment> segments;

        public List<Segment> getSegments() {
            return segments;
        }
    }

    public static class Segment {
        /**
         * "ADDED", "REMOVED" or "CONTEXT".
         */
        private String type;
        private List<Object> lines;

        public String getType() {
            return type;
        }

        public List<Object> getLines() {
            return lines;
        }
    }
}
