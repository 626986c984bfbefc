/*
 * Repository that stores converted commit records through BaseRepository, bound to the GitHub
 * crawler and to the message that started the work.
 */
package com.torrotro.agatha.crawlers.github.repository;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.github.GithubCrawler;
import com.torrotro.agatha.crawlers.github.transform.models.CommitUM;
import com.torrotro.agatha.crawlers.shared.repository.BaseRepository;
import com.torrotro.agatha.crawlers.shared.transform.UMWrappedEntity;
import com.torrotro.impact.api.BaseCrawlerMessage;

public class CommitRepository extends BaseRepository<GithubCrawler, CommitUM> {
    public CommitRepository(GithubCrawler crawler, BaseCrawlerMessage dataMessage) {
        super(crawler, dataMessage);
    }

    /**
     * Delegates to the base save with a DefaultKeyValueCoordinatesGenerator built from the same
     * wrapped entity. GithubCommitCrawl uses the boolean result to decide whether to queue jobs
     * for parent commits.
     */
    @Override
    public boolean save(UMWrappedEntity<CommitUM> umData) throws CrawlerWorkException {
        return super.save(umData, new DefaultKeyValueCoordinatesGenerator(umData));
    }
}
