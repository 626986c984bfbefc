/*
 * Repository that stores converted pull request records through BaseRepository, bound to the
 * GitHub crawler and to the message that started the work.
 */
package com.torrotro.agatha.crawlers.github.repository;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.github.GithubCrawler;
import com.torrotro.agatha.crawlers.github.transform.models.PullRequestUM;
import com.torrotro.agatha.crawlers.shared.repository.BaseRepository;
import com.torrotro.agatha.crawlers.shared.transform.UMWrappedEntity;
import com.torrotro.impact.api.BaseCrawlerMessage;

public class PullRequestRepository extends BaseRepository<GithubCrawler, PullRequestUM> {
    public PullRequestRepository(GithubCrawler crawler, BaseCrawlerMessage dataMessage) {
        super(crawler, dataMessage);
    }

    /**
     * The coordinates generator is built from the wrapped pull request itself, and the base save's
     * boolean result and exceptions pass straight through to the caller.
     */
    @Override
    public boolean save(UMWrappedEntity<PullRequestUM> umData) throws CrawlerWorkException {
        return super.save(umData, new DefaultKeyValueCoordinatesGenerator(umData));
    }
}
