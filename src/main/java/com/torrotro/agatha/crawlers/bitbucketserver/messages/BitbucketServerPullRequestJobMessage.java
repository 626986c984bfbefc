/*
 * Job message for a single pull request, named by id within the inherited project and repository,
 * whose URL points at that pull request alone. The aggregators read the id to build activity and
 * commit URLs, while the version is only stored and returned here.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.messages;

import com.torrotro.agatha.crawlers.bitbucketserver.BitbucketServerURLHelper;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;

import java.net.URL;

public class BitbucketServerPullRequestJobMessage extends BitbucketServerPullRequestsJobMessage {
    private Long id;
    private Long version;

    @Override
    public URL url() throws CrawlerWorkException {
        return BitbucketServerURLHelper.pullRequestURL(getBaseUrl(), getProjectKey(), getRepoSlug(),
                Long.toString(this.id));
    }

    public Long getId() {
        return this.id;
    }

    public BitbucketServerPullRequestJobMessage setId(Long id) {
        this.id = id;
        return this;
    }

    public Long getVersion() {
        return this.version;
    }

    public BitbucketServerPullRequestJobMessage setVersion(Long version) {
        this.version = version;
        return this;
    }
}
