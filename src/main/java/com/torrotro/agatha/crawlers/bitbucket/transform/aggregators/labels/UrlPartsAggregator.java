/*
 * Fills a tag's label record with the parts its web address is built from: the team and repo given
 * at construction plus the tag name. One instance can populate any number of tags, since it keeps
 * only team and repo.
 */
package com.torrotro.agatha.crawlers.bitbucket.transform.aggregators.labels;

import com.torrotro.agatha.crawlers.bitbucket.BitbucketUtil;
import com.torrotro.agatha.crawlers.bitbucket.models.Tag;
import com.torrotro.agatha.crawlers.bitbucket.transform.aggregators.Aggregator;
import com.torrotro.agatha.crawlers.bitbucket.transform.models.LabelUM;

import java.util.HashMap;
import java.util.Map;

public class UrlPartsAggregator implements Aggregator<LabelUM, Tag> {

    private String team;
    private String repo;


    public UrlPartsAggregator(String team, String repo) {
        this.team = team;
        this.repo = repo;
    }

    @Override
    public void populate(LabelUM um, Tag tag) {
        // Replaces any existing url parts. "repository" is the id built from team and repo;
        // "title" is the tag name.
        final Map<String, String> urlParts = new HashMap<String, String>();

        urlParts.put("repository", repository());
        urlParts.put("team", team);
        urlParts.put("repo", repo);
        urlParts.put("title", tag.getName());

        um.setUrlParts(urlParts);
    }

    /**
     * The two-part id of team and repo, the same for every tag this instance handles.
     */
    private String repository() {
        return BitbucketUtil.generateDataId(team, repo);
    }
}
