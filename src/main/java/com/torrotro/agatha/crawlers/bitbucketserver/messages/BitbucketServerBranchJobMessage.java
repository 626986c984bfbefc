/*
 * Job message whose URL lists the branches of one repository, one page at a time, from the
 * inherited limit, offset, project key and repo slug.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.messages;

import com.torrotro.agatha.crawlers.bitbucketserver.BitbucketServerURLHelper;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;

import java.net.URL;

public class BitbucketServerBranchJobMessage extends BitbucketServerRepoJobMessage {
    @Override
    public URL url() throws CrawlerWorkException {
        return BitbucketServerURLHelper.branchesURL(getBaseUrl(), getLimit(), getOffset(), getProjectKey(),
                getRepoSlug());
    }
}
