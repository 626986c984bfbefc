/*
 * Pair of change counts, files changed and lines changed. Both are set once in the constructor and
 * have no setters.
 */
package com.torrotro.agatha.crawlers.bitbucket.models;

/**
 * <p/>
 * Bitbucket Change Log
 */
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
