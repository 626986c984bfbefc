/*
 * Sets a label's additional fields to a map holding the team and repo given at construction. The
 * tag's own data is not read.
 */
package com.torrotro.agatha.crawlers.bitbucket.transform.aggregators.labels;

import com.torrotro.agatha.crawlers.bitbucket.models.Tag;
import com.torrotro.agatha.crawlers.bitbucket.transform.aggregators.Aggregator;
import com.torrotro.agatha.crawlers.bitbucket.transform.models.LabelUM;

import java.util.HashMap;
import java.util.Map;

public class AdditionalFieldsAggregator implements Aggregator<LabelUM, Tag> {

    private String team;
    private String repo;

    public AdditionalFieldsAggregator(String team, String repo) {
        this.team = team;
        this.repo = repo;
    }

    @Override
    public void populate(LabelUM labelUM, Tag tag) {
        // A new map replaces whatever additional fields the label already had. Nothing is merged.
        Map<String, Object> fields = new HashMap<String, Object>();

        fields.put("team", team);
        fields.put("repo", repo);

        labelUM.setAdditionalFields(fields);
    }

}
