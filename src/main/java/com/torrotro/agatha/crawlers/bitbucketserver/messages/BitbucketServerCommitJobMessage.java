/*
 * Job message for one commit, named by id within the inherited project and repository. Unlike its
 * parent, its URL addresses that commit directly and passes no limit or offset.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.messages;

import com.torrotro.agatha.crawlers.bitbucketserver.BitbucketServerURLHelper;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;

import java.net.URL;

public class BitbucketServerCommitJobMessage extends BitbucketServerCommitsJobMessage {
    private String id;

    @Override
    public URL url() throws CrawlerWorkException {
        return BitbucketServerURLHelper.commitURL(getBaseUrl(), getProjectKey(), getRepoSlug(), id);
    }

    public String getId() {
        return id;
    }

    public BitbucketServerCommitJobMessage setId(String id) {
        this.id = id;
        return this;
    }
}
