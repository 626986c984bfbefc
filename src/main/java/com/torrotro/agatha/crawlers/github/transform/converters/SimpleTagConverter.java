package com.torrotro.agatha.crawlers.github.transform.converters;

import com.torrotro.agatha.crawlers.github.models.Commit;
import com.torrotro.agatha.crawlers.github.transform.models.LabelUM;
import com.torrotro.agatha.crawlers.shared.transform.UMWrappedEntity;

/**
 * A lightweight tag: only a name on a commit, so it is dated by the commit's author.
 */
public class SimpleTagConverter extends GithubUMConverter<LabelUM, Commit, SimpleTagConverter> {
    // the tag name
    private String id;

    public SimpleTagConverter(String pluginId, String pluginVersion, String type, String typeVersion) {
        super(pluginId, pluginVersion, type, typeVersion);
    }

    public SimpleTagConverter setId(String id) {
        this.id = id;
        return this;
    }

    @Override
    public UMWrappedEntity<LabelUM> convert(Commit c) {
        return label(id, c.getCommit().getAuthor().getTimeStamp(), c.getSha(), c);
    }
}
