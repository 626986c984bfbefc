/*
 * Converts a crawled tag into a LabelUM through four label aggregators and wraps it as a LABEL
 * entity via the base class. The version is a SHA-1 of the tag name and its target commit hash, so
 * renaming or moving a tag gives a new version. team and repo must be set through the setters
 * before conversion, because the aggregators are built from them.
 */
package com.torrotro.agatha.crawlers.bitbucket.transform.converters;

import com.torrotro.agatha.crawlers.bitbucket.models.Tag;
import com.torrotro.agatha.crawlers.bitbucket.transform.aggregators.Aggregator;
import com.torrotro.agatha.crawlers.bitbucket.transform.aggregators.labels.AdditionalFieldsAggregator;
import com.torrotro.agatha.crawlers.bitbucket.transform.aggregators.labels.OthersAggregator;
import com.torrotro.agatha.crawlers.bitbucket.transform.aggregators.labels.SystemFieldsAggregator;
import com.torrotro.agatha.crawlers.bitbucket.transform.aggregators.labels.UrlPartsAggregator;
import com.torrotro.agatha.crawlers.bitbucket.transform.models.LabelUM;
import com.torrotro.impact.api.DataSourceTypeEnum;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TagConverter extends BitbucketUMConverter<LabelUM, Tag> {

    private String team;
    private String repo;

    public TagConverter(String TYPE, String VERSION, String PLUGIN_ID, String PLUGIN_VERSION) {
        super(TYPE, VERSION, PLUGIN_ID, PLUGIN_VERSION, DataSourceTypeEnum.LABEL);
    }

    @Override
    protected LabelUM transform(Tag tag) {
        LabelUM labelUM = new LabelUM();
        aggregators().forEach(it -> it.populate(labelUM, tag));
        return labelUM;
    }

    private List<Aggregator> aggregators() {
        // Rebuilt on each transform so the aggregators see the current team and repo.
        return Stream.<Aggregator>of(
                new SystemFieldsAggregator(team, repo),
                new UrlPartsAggregator(team, repo),
                new OthersAggregator(team, repo),
                new AdditionalFieldsAggregator(team, repo)
        ).collect(Collectors.toList());
    }

    public String getTeam() {
        return team;
    }

    public TagConverter setTeam(String team) {
        this.team = team;
        return this;
    }

    public String getRepo() {
        return repo;
    }

    public TagConverter setRepo(String repo) {
        this.repo = repo;
        return this;
    }

    @Override
    protected String id(LabelUM entity) {
        return entity.getId();
    }

    @Override
    protected String version(Tag entity) {
        return computeHash(entity);
    }

    /**
     * Hashes "name,targetHash" as UTF-8 bytes; a tag v1 on commit abc hashes the string "v1,abc".
     * Signum 1 makes BigInteger read the digest as positive, and toString(16) drops leading zeros,
     * so the hex can be shorter than 40 characters. The tag needs a non-null target.
     */
    public static String computeHash(Tag tag) {
        try {
            MessageDigest md = MessageDigest.getInstance(PRConverter.SHA_1);
            return new BigInteger(1, md.digest((tag.getName() + "," + tag.getTarget().getHash()).getBytes("UTF-8")))
                    .toString(16);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Both checked exceptions are rethrown unchecked; Java platforms are required to
            // provide SHA-1 and UTF-8.
            throw new RuntimeException(e);
        }
    }
}
