/*
 * Fills a label's Other section with the raw tag and a relation to the commit the tag targets. An
 * existing Other is reused, and a new one is created only when it is missing.
 */
package com.torrotro.agatha.crawlers.bitbucket.transform.aggregators.labels;

import com.torrotro.agatha.crawlers.bitbucket.BitbucketUtil;
import com.torrotro.agatha.crawlers.bitbucket.models.Tag;
import com.torrotro.agatha.crawlers.bitbucket.transform.aggregators.Aggregator;
import com.torrotro.agatha.crawlers.bitbucket.transform.models.LabelUM;

import java.util.HashMap;
import java.util.Map;

public class OthersAggregator implements Aggregator<LabelUM, Tag> {

    private String team;
    private String repo;

    public OthersAggregator(String team, String repo) {
        this.team = team;
        this.repo = repo;
    }

    @Override
    public void populate(LabelUM um, Tag tag) {
        if (um.getOther() == null) {
            um.setOther(new LabelUM.Other());
        }
        final LabelUM.Other other = um.getOther();

        other.setRaw(tag);

        populateRelations(tag, other);

        um.setOther(other);
    }

    private void populateRelations(Tag tag, LabelUM.Other other) {
        final Map<String, Object> to = new HashMap<String, Object>();
        // tag.getTarget() must not be null. The hash is scoped by team and repo through
        // generateDataId, the same way the other ids here are built.
        final String commitId = generateId(tag.getTarget().getHash());
        to.put("to", commitId);
        final Map<String, Object> relations = new HashMap<String, Object>();

        // The relations map has the shape {"commit": {"to": scopedCommitId}}.
        relations.put("commit", to);

        // Replaces any relations already set on this Other.
        other.setRelations(relations);
    }

    private String generateId(String id) {
        return BitbucketUtil.generateDataId(team, repo, id);
    }
}
