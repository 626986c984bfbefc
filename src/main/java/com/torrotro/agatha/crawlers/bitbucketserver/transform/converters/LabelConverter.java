/*
 * Converts one tag into a unified label model wrapped with the LABEL source type. The label's
 * identity is a SHA-1 hash of the tag's display ID and latest commit, so a tag pointing at another
 * commit gets a new label ID. That hash, scoped by project and repo, is the model ID, and the bare
 * hash is the wrapper version. Project and repo come from the fluent setters and are read by every
 * step.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.transform.converters;

import com.torrotro.agatha.crawlers.bitbucketserver.BitbucketServerUtil;
import com.torrotro.agatha.crawlers.bitbucketserver.models.Tag;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.models.LabelUM;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.models.UMWrappedEntity;
import com.torrotro.impact.api.DataSourceTypeEnum;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class LabelConverter implements UMConverter<LabelUM, Tag> {
    private static final String SHA_1 = "SHA-1";
    private final String pluginId;
    private final String pluginVersion;
    private final String type;
    private final String typeVersion;
    private String project;
    private String repo;

    public LabelConverter(String pluginId, String pluginVersion, String type, String typeVersion) {
        this.pluginId = pluginId;
        this.pluginVersion = pluginVersion;
        this.type = type;
        this.typeVersion = typeVersion;
    }


    public String getProject() {
        return project;
    }

    public LabelConverter setProject(String project) {
        this.project = project;
        return this;
    }

    public String getRepo() {
        return repo;
    }

    public LabelConverter setRepo(String repo) {
        this.repo = repo;
        return this;
    }

    @Override
    public UMWrappedEntity<LabelUM> convert(Tag tag) {
        LabelUM um = new LabelUM();
        um.setId(generateId(computeHash(tag)));
        um.setTitle(tag.getDisplayId());
        populateUrlParts(tag, um);
        populateOther(tag, um);
        populateAdditionalFields(um);
        return wrappedEntity(tag, um);
    }

    /**
     * Hashes the UTF-8 bytes of displayId + "," + latestCommit, for example "v1,abc", and prints
     * the digest as a positive hex number. Leading zero digits are dropped, so the string can be
     * shorter than 40 characters. SHA-1 and UTF-8 are required on every Java platform, so the
     * RuntimeException path is not expected to run.
     */
    private String computeHash(Tag tag) {
        try {
            MessageDigest md = MessageDigest.getInstance(SHA_1);
            return new BigInteger(1, md.digest((tag.getDisplayId() + "," + tag.getLatestCommit()).getBytes("UTF-8"))).toString(16);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private void populateOther(Tag tag, LabelUM um) {
        LabelUM.Other other = new LabelUM.Other();
        other.setRaw(tag);
        populateRelations(tag, other);
        um.setOther(other);
    }

    /**
     * Yields {"commit": {"to": scoped latest-commit ID}}, which points the label at the commit
     * model with that same ID.
     */
    private void populateRelations(Tag tag, LabelUM.Other other) {
        Map<String, Object> to = new HashMap<>();
        to.put("to", this.generateId(tag.getLatestCommit()));
        Map<String, Object> relations = new HashMap<>();
        relations.put("commit", to);
        other.setRelations(relations);
    }

    private void populateUrlParts(Tag tag, LabelUM um) {
        Map<String, String> urlParts = new HashMap<>();
        urlParts.put("repository", BitbucketServerUtil.generateDataId(project, repo));
        urlParts.put("project", project);
        urlParts.put("repo", repo);
        // The "title" part takes the tag's ID, while the model title above uses its display ID.
        urlParts.put("title", tag.getId());
        um.setUrlParts(urlParts);
    }

    private void populateAdditionalFields(LabelUM um) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("project", project);
        fields.put("repo", repo);
        um.setAdditionalFields(fields);
    }

    private String generateId(String id) {
        return BitbucketServerUtil.generateDataId(project, repo, id);
    }

    private UMWrappedEntity<LabelUM> wrappedEntity(Tag tag, LabelUM um) {
        // computeHash runs a second time here; because it is deterministic, it returns the same
        // hash used for the model ID.
        return new UMWrappedEntity<>(pluginId, pluginVersion, type, typeVersion, um, DataSourceTypeEnum.LABEL)
                .setId(um.getId())
                .setVersion(computeHash(tag)).wrap();
    }
}
