/*
 * Job message whose URL lists a repository's pull requests page by page from the inherited limit,
 * offset, project key and repo slug.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.messages;

import com.torrotro.agatha.crawlers.bitbucketserver.BitbucketServerURLHelper;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;

import java.net.URL;
import java.util.AbstractMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class BitbucketServerPullRequestsJobMessage extends BitbucketServerRepoJobMessage {
    @Override
    public URL url() throws CrawlerWorkException {
        // The single entry state=ALL is passed as a query parameter so that pull requests of every
        // state are requested.
        Map<String, String> queryParams = Stream.of(new AbstractMap.SimpleEntry<>("state", "ALL"))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        return BitbucketServerURLHelper.pullRequestsURL(getBaseUrl(), getLimit(), getOffset(), getProjectKey(),
                getRepoSlug(), queryParams);
    }
}
