/*
 * Job message whose URL lists a repository's commits one page at a time, using the inherited limit
 * and offset together with the project key and repo slug.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.messages;

import com.torrotro.agatha.crawlers.bitbucketserver.BitbucketServerURLHelper;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;

import java.net.URL;

public class BitbucketServerCommitsJobMessage extends BitbucketServerRepoJobMessage {

    @Override
    public URL url() throws CrawlerWorkException {
        return BitbucketServerURLHelper.commitsURL(getBaseUrl(), getLimit(), getOffset(), getProjectKey(),
                getRepoSlug());
    }
}
