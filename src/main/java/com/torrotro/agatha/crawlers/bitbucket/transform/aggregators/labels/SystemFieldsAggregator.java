/*
 * Sets a label's id, title and start time from a tag. The id is built from the tag hash scoped by
 * project and repo.
 */
package com.torrotro.agatha.crawlers.bitbucket.transform.aggregators.labels;

import com.torrotro.agatha.crawlers.bitbucket.BitbucketUtil;
import com.torrotro.agatha.crawlers.bitbucket.models.Tag;
import com.torrotro.agatha.crawlers.bitbucket.transform.aggregators.Aggregator;
import com.torrotro.agatha.crawlers.bitbucket.transform.converters.TagConverter;
import com.torrotro.agatha.crawlers.bitbucket.transform.models.LabelUM;

public class SystemFieldsAggregator implements Aggregator<LabelUM, Tag> {

    private String project;
    private String repo;

    public SystemFieldsAggregator(String project, String repo) {
        this.project = project;
        this.repo = repo;
    }

    @Override
    public void populate(LabelUM um, Tag tag) {
        // The id hash comes from TagConverter.computeHash and is scoped by project and repo, so
        // the same tag name in two repositories gets different ids.
        um.setId(generateId(TagConverter.computeHash(tag)));
        um.setTitle(tag.getName());
        // When the tag has no date, startMs is left untouched instead of being cleared.
        if (tag.getDate() != null) {
            um.setStartMs(BitbucketUtil.asDate(tag.getDate()));
        }
    }

    private String generateId(String id) {
        return BitbucketUtil.generateDataId(project, repo, id);
    }
}
