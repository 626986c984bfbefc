/*
 * Converts Travis jobs and tags their URL parts with the type "jobs". Its hook fills a fresh Other
 * section with the job's log content and the job entity as raw data. It also adds a relations map
 * that links the job id to its parent build id. When the top-level step left the start time empty,
 * the parent build's start time is used instead.
 */
package com.torrotro.agatha.crawlers.travis.transform.converters;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.travis.TravisUtil;
import com.torrotro.agatha.crawlers.travis.models.Job;
import com.torrotro.agatha.crawlers.travis.transform.models.BuildUM;

import java.util.HashMap;
import java.util.Map;

public class JobConverter extends BaseBuildConverter<Job> {

    public JobConverter(String pluginId, String pluginVersion, String type, String typeVersion) {
        super(pluginId, pluginVersion, type, typeVersion, "jobs");
    }

    @Override
    protected void populateOther(BuildUM build, Job entity) throws CrawlerWorkException {
        BuildUM.Other other = new BuildUM.Other();
        build.setOther(other);
        // Each helper reads the Other installed just above through getOther, so it must be set
        // first.
        populateRaw(build, entity);
        populateRelations(build, entity);
        populateStartMs(build, entity);
    }

    // A job without its own start time takes the start time of its build.
    private void populateStartMs(BuildUM build, Job entity) throws CrawlerWorkException {
        // By this point the base class has already set startMs from the job's own start time,
        // because convert runs that step before populateOther.
        if (null == build.getStartMs()) {
            build.setStartMs(TravisUtil.dateAsLong(entity.getBuild().getStartTime()));
        }
    }

    private void populateRelations(BuildUM build, Job entity) {
        BuildUM.Other other = build.getOther();
        Map<String, String> relations = new HashMap<>();
        relations.put("jobId", entity.getId() + "");
        // Both ids become text by concatenation, matching how the top-level id is rendered.
        relations.put("buildId", entity.getBuild().getId() + "");
        other.setRelations(relations);
    }

    private void populateRaw(BuildUM build, Job entity) {
        BuildUM.Other other = build.getOther();
        Map<String, Object> raw = new HashMap<>();
        // The log's content goes into the raw map alongside the full entity.
        raw.put("consoleOutput", entity.getLog().getContent());
        raw.put("buildData", entity);
        other.setRaw(raw);
    }

}
