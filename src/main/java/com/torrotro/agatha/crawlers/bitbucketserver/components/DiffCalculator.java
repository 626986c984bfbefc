package com.torrotro.agatha.crawlers.bitbucketserver.components;

import com.torrotro.agatha.crawlers.bitbucketserver.BitbucketServerCrawler;
import com.torrotro.agatha.crawlers.bitbucketserver.models.ChangeLog;
import com.torrotro.agatha.crawlers.bitbucketserver.models.Diff;
import com.torrotro.agatha.crawlers.bitbucketserver.models.dtos.DiffsResponse;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;

import java.net.URL;
import java.util.Collection;
import java.util.List;

public class DiffCalculator {

    private final ResponseFetcher<BitbucketServerCrawler> responseFetcher;

    public DiffCalculator(final BitbucketServerCrawler crawler) {
        this.responseFetcher = new ResponseFetcher<>(crawler);
    }

    public ChangeLog changeLogFromDiff(final URL url) throws CrawlerWorkException {
        final CrawledDataWrappedResponse<DiffsResponse> response = responseFetcher.fetchEntity(DiffsResponse.class, url);
        // An empty or missing diff response yields zero files and zero lines rather than an error.
        if (CrawledDataWrappedResponse.isEmpty(response)) return new ChangeLog(0, 0);

        final List<Diff> diffs = response.getEntity().getValues();
        return new ChangeLog(numberOfFilesChanged(diffs), numberOfLinesChanged(diffs));
    }

    private int numberOfFilesChanged(final List<Diff> diffs) {
        return diffs == null ? 0 : diffs.size();
    }

    /**
     * For all the given diffs, for each diff we get the list of hunks,
     * for each hunk we get the list of segments, for each segment we
     * get list of lines. We filter for only those segments which are modified
     * (added or removed) and then get lines from these segments and add them to list.
     * We need to exclude the lines from unmodified (context) segments.
     * @param diffs list of diffs
     * @return number of modified lines
     */
    private int numberOfLinesChanged(final List<Diff> diffs) {
        if (diffs == null || diffs.isEmpty()) return 0;
        // Only a null hunk list is skipped. Segments and lines are read without null checks. For
        // example, a diff with an added segment of 3 lines and a context segment of 10 lines
        // counts 3.
        final Long linesChanged = diffs.stream()
                .filter(d -> d.getHunks() != null)
                .map(Diff::getHunks)
                .flatMap(Collection::stream)
                .flatMap(h -> h.getSegments().stream())
                .filter(DiffCalculator::isModified)
                .flatMap(s -> s.getLines().stream())
                .count();
        // The stream count is a long, and intValue truncates counts above Integer.MAX_VALUE.
        return linesChanged.intValue();
    }

    private static boolean isModified(final Diff.Segment segment) {
        // The type comparison ignores case, so "ADDED" and "added" both count. Any other type,
        // such as context, is excluded.
        return segment.getType().equalsIgnoreCase("added") || segment.getType().equalsIgnoreCase("removed");
    }
}
