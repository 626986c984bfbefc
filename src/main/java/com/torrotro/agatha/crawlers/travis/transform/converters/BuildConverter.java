/*
 * Converts whole Travis builds. It tags URL parts with the type "builds" and stores the entity
 * itself under "buildData" in a fresh Other section.
 */
package com.torrotro.agatha.crawlers.travis.transform.converters;

import com.torrotro.agatha.crawlers.travis.models.Build;
import com.torrotro.agatha.crawlers.travis.transform.models.BuildUM;

import java.util.HashMap;
import java.util.Map;

public class BuildConverter extends BaseBuildConverter<Build> {

    public BuildConverter(String pluginId, String pluginVersion, String type, String typeVersion) {
        // Fixes the URL-part type to "builds".
        super(pluginId, pluginVersion, type, typeVersion, "builds");
    }

    @Override
    protected void populateOther(BuildUM build, Build entity) {
        BuildUM.Other other = new BuildUM.Other();
        build.setOther(other);
        // populateRaw reads the Other set just above, so this order matters.
        populateRaw(build, entity);
    }

    private void populateRaw(BuildUM build, Build entity) {
        BuildUM.Other other = build.getOther();
        Map<String, Object> raw = new HashMap<>();
        raw.put("buildData", entity);
        other.setRaw(raw);
    }

}
