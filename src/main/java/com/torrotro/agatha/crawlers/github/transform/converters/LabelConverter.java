/*
 * Turns one annotated tag into a wrapped label through the inherited label helper, passing the tag
 * name, the tagger's timestamp, the target object's sha and the tag itself.
 */
package com.torrotro.agatha.crawlers.github.transform.converters;

import com.torrotro.agatha.crawlers.github.models.Tag;
import com.torrotro.agatha.crawlers.github.transform.models.LabelUM;
import com.torrotro.agatha.crawlers.shared.transform.UMWrappedEntity;

/**
 * An annotated tag: named by the tag object, dated by its tagger.
 */
public class LabelConverter extends GithubUMConverter<LabelUM, Tag, LabelConverter> {

    public LabelConverter(String pluginId, String pluginVersion, String type, String typeVersion) {
        super(pluginId, pluginVersion, type, typeVersion);
    }

    @Override
    public UMWrappedEntity<LabelUM> convert(Tag tag) {
        // A tag with no tagger passes a null date instead of failing.
        return label(tag.getTag(), tag.getTagger() == null ? null : tag.getTagger().getTimeStamp(), tag.getObject().getSha(), tag);
    }
}
