/*
 * Shared groundwork for Bitbucket Server crawl jobs. Each service keeps the crawler, the incoming
 * job message and the outgoing data message, and it reads the oldest valid date and the project
 * and repo filter lists from the crawler once, at construction. Subclasses call
 * isValidProjectRepoMessage before doing any work and isValidCommit to drop old commits. They call
 * sendCommitDepthJobMessages to send one commit job per id, and CommitsCache keeps the same commit
 * in a project and repo from being requested twice.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.services;

import com.torrotro.agatha.crawlers.bitbucketserver.BitbucketServerCrawler;
import com.torrotro.agatha.crawlers.bitbucketserver.components.CrawlService;
import com.torrotro.agatha.crawlers.bitbucketserver.messages.BitbucketServerCommitJobMessage;
import com.torrotro.agatha.crawlers.bitbucketserver.messages.BitbucketServerRepoJobMessage;
import com.torrotro.agatha.crawlers.bitbucketserver.models.Commit;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.impact.api.BaseCrawlerMessage;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseCrawlService<T extends BaseCrawlerMessage> implements CrawlService {

    private final static Logger logger = LoggerFactory.getLogger(BaseCrawlService.class);

    protected final BitbucketServerCrawler crawler;
    protected final T message;
    protected final BaseCrawlerMessage dataMessage;
    private final Date validDate;
    protected final List<String> projectsFilter;
    protected final List<String> reposFilter;

    public BaseCrawlService(BitbucketServerCrawler crawler, T message, BaseCrawlerMessage dataMessage) {
        this.crawler = crawler;
        this.message = message;
        this.dataMessage = dataMessage;
        this.validDate = crawler.getOldestValidDate();
        // An empty list for either key means no restriction on that dimension.
        this.projectsFilter = filter("BITBUCKETSERVER_PROJECTS");
        this.reposFilter = filter("BITBUCKETSERVER_REPOS");
    }

    private List<String> filter(String key) {
        return crawler.getFilterValues(key);
    }

    /**
     * Only repo job messages are filtered; any other message type passes. Example: projects [ABC]
     * with repos [] accepts ABC with any repo and rejects XYZ.
     */
    protected boolean isValidProjectRepoMessage() {
        return !isRepoJobMessage() || filterProjectRepo(((BitbucketServerRepoJobMessage) message).getProjectKey(), ((BitbucketServerRepoJobMessage) message).getRepoSlug());
    }

    protected boolean isRepoJobMessage() {
        return message instanceof BitbucketServerRepoJobMessage;
    }

    protected boolean filterProjectRepo(String projectKey, String repoSlug) {
        return filter(projectsFilter, projectKey) && filter(reposFilter, repoSlug);
    }

    /**
     * An empty list accepts everything; otherwise the value must match an entry exactly.
     */
    private boolean filter(List<String> filterValues, String c) {
        return filterValues.isEmpty() || filterValues.contains(c);
    }

    /**
     * Copies tenant, plugin, metadata and data source details from the job message onto the given
     * message and sets its data key. The same object is changed in place and returned.
     */
    protected BaseCrawlerMessage createDataMessage(T message, String dataKey, BaseCrawlerMessage dataMessage) {
        dataMessage.setTenantId(message.getTenantId());
        dataMessage.setPluginId(message.getPluginId());
        dataMessage.setMetadata(message.getMetadata());
        dataMessage.setDataSourceDetails(message.getDataSourceDetails());
        dataMessage.setDataKey(dataKey);
        return dataMessage;
    }

    /**
     * The check is strictly after, so a commit whose author time equals the oldest valid date is
     * rejected.
     */
    protected boolean isValidCommit(Commit c) {
        return c.getAuthorTimestamp().after(validDate);
    }

    protected void sendCommitDepthJobMessages(BitbucketServerRepoJobMessage repoMessage, Set<String> ids) throws CrawlerWorkException {
        logger.debug("Send Commit {} messages in project - {}, repo - {}", ids.size(), repoMessage.getProjectKey(), repoMessage.getRepoSlug());
        for (String id : ids) {
            // Ids already requested for this project and repo are skipped, so a commit reachable
            // through several branches or parents gets a single job.
            if (CommitsCache.isCommitAlreadyRequested(repoMessage.getProjectKey(), repoMessage.getRepoSlug(), id)) continue;
            try {
                // The new job is generated from the repo message and given the commit id; its data
                // key is the commit job class's simple name.
                BitbucketServerCommitJobMessage dm = crawler.generateNewMessage(BitbucketServerCommitJobMessage.class, repoMessage).setId(id);
                crawler.sendCrawlerTaskMessage(createDataMessage(message, BitbucketServerCommitJobMessage.class.getSimpleName(), dm));
                // The id is recorded only after a successful send, so if sending throws it stays
                // unrequested and can be retried. A reflection failure stops the remaining ids.
                CommitsCache.addRequestedCommit(repoMessage.getProjectKey(), repoMessage.getRepoSlug(), id);
            } catch (IllegalAccessException | InstantiationException e) {
                throw new CrawlerWorkException(e);
            }
        }
    }
}
