/*
 * Holds two counts, files changed and lines changed, fixed in the constructor with no setters; the
 * commit crawl attaches one to a commit before converting it.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.models;

public class ChangeLog {
    private int noOfFilesChanged;
    private int noOfLinesChanged;

    public ChangeLog(int noOfFilesChanged, int noOfLinesChanged) {
        this.noOfFilesChanged = noOfFilesChanged;
        this.noOfLinesChanged = noOfLinesChanged;

    }
    public int getNoOfFilesChanged() {
        return noOfFilesChanged;
    }
    public int getNoOfLinesChanged() {
        return noOfLinesChanged;
    }
}
