/*
 * Turns one GitHub commit into a commit record. Author name, email and time and the message come
 * from the nested git commit. The record also keeps the parents' scoped ids, the changed line
 * count and the raw commit. The url parts add the sha to the shared organization and repo parts.
 */
package com.torrotro.agatha.crawlers.github.transform.converters;

import com.torrotro.agatha.crawlers.github.models.Commit;
import com.torrotro.agatha.crawlers.github.transform.models.CommitUM;
import com.torrotro.agatha.crawlers.shared.transform.UMWrappedEntity;
import com.torrotro.impact.api.DataSourceTypeEnum;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A commit keyed "organization/repo/sha", versioned by its sha.
 */
public class CommitConverter extends GithubUMConverter<CommitUM, Commit, CommitConverter> {

    public CommitConverter(String pluginId, String pluginVersion, String type, String typeVersion) {
        super(pluginId, pluginVersion, type, typeVersion);
    }

    @Override
    public UMWrappedEntity<CommitUM> convert(Commit c) {
        Map<String, Object> relations = new HashMap<>();
        relations.put("sha", c.getSha());
        // Each parent sha gets the same scoped id as a commit's own id, so these relations point
        // at other commit records.
        relations.put("parents", c.getParents().stream().map(p -> generateId(p.getSha())).collect(Collectors.toList()));
        Map<String, String> urlParts = urlParts();
        urlParts.put("sha", c.getSha());
        // Changed lines fall back to 0 when the commit has no stats. startMs needs the author's
        // date to be set, because getTime() is called on it directly.
        CommitUM um = new CommitUM()
                .setId(generateId(c.getSha()))
                .setAuthorName(c.getCommit().getAuthor().getName())
                .setAuthorEmail(c.getCommit().getAuthor().getEmail())
                .setMessage(c.getCommit().getMessage())
                .setStartMs(c.getCommit().getAuthor().getTimeStamp().getTime())
                .setUrlParts(urlParts)
                .setAdditionalFields(additionalFields())
                .setOther(new CommitUM.Other()
                        .setRelations(relations)
                        .setChangedLines(c.getStats() == null ? 0 : c.getStats().getTotal())
                        .setRaw(c));
        return wrap(um, DataSourceTypeEnum.COMMIT, um.getId(), c.getSha());
    }
}
