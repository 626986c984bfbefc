/*
 * Fills a pull request model's Other section: relations to its commits, commit and comment counts,
 * description, author, the closer, and the raw pull request. An existing Other is reused. Every
 * commit id is scoped by team and repo through generateId, which passes null through, so missing
 * hashes stay null.
 */
package com.torrotro.agatha.crawlers.bitbucket.transform.aggregators.pr;

import com.torrotro.agatha.crawlers.bitbucket.BitbucketUtil;
import com.torrotro.agatha.crawlers.bitbucket.models.PullRequest;
import com.torrotro.agatha.crawlers.bitbucket.transform.aggregators.Aggregator;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.models.pr.Other;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.models.pr.PullRequestUM;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.models.pr.Relations;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class OthersAggregator implements Aggregator<PullRequestUM, PullRequest> {
    private String team;
    private String repo;

    public OthersAggregator(String team, String repo) {
        this.team = team;
        this.repo = repo;
    }

    @Override
    public void populate(PullRequestUM pullRequestUM, PullRequest pullRequest) {
        if (pullRequestUM.getOther() == null) {
            pullRequestUM.setOther(new Other());
        }
        final Other other = pullRequestUM.getOther();
        other.setRelations(relations(pullRequest));
        other.setCommits(noOfCommits(pullRequest));
        other.setComments(noOfComments(pullRequest));
        other.setDescription(pullRequest.getDescription());
        // Author must not be null, unlike closedBy, which is checked in mergedBy.
        other.setCreatedBy(pullRequest.getAuthor().getDisplayName());
        other.setMergedBy(mergedBy(pullRequest));
        other.setRaw(pullRequest);
    }

    private String mergedBy(PullRequest pullRequest) {
        // The merged-by name is taken from closedBy. It is null when no one closed the pull
        // request.
        if (pullRequest.getClosedBy() != null) {
            return pullRequest.getClosedBy().getDisplayName();
        }
        return null;
    }

    private int noOfCommits(PullRequest pullRequest) {
        List<String> commitIds = commitIds(pullRequest);
        // commitIds returns null instead of an empty list when there are no commits, so both cases
        // count as 0.
        if (commitIds == null || commitIds.isEmpty()) {
            return 0;
        }

        return commitIds.size();
    }

    private int noOfComments(PullRequest pullRequest) {
        return pullRequest.getCommentCount();
    }

    private Relations relations(PullRequest pullRequest) {
        final Relations relations = new Relations();
        final Map<String, Object> commitsMap = new HashMap<String, Object>();
        List<String> commitIds = commitIds(pullRequest);
        // When the pull request has no commits, "to" maps to null, not to an empty list.
        commitsMap.put("to", commitIds);
        relations.setCommits(commitsMap);
        relations.setLastCommitId(lastCommitId(pullRequest));
        relations.setMergeCommitId(mergeCommitId(pullRequest));
        return relations;
    }

    private String lastCommitId(PullRequest pullRequest) {
        // Destination and its commit must both be non-null. The last commit id is the destination
        // branch's commit hash.
        return generateId(pullRequest.getDestination().getCommit().getHash());
    }

    /**
     * The merge commit hash scoped by team and repo, like the COMMIT record's id. It is null when
     * there is no merge commit.
     */
    private String mergeCommitId(PullRequest pullRequest) {
        // Starts as null so that generateId returns null when there is no merge commit.
        String mergeCommitHash = null;
        if (pullRequest.getMergeCommit() != null) {
            mergeCommitHash = pullRequest.getMergeCommit().getHash();
        }
        return generateId(mergeCommitHash);
    }

    private List<String> commitIds(PullRequest pullRequest) {
        if (pullRequest.getCommits() != null && !pullRequest.getCommits().isEmpty()) {
            // Each hash is scoped separately, so two commits give two ids in the same order as
            // getCommits().
            return pullRequest.getCommits().stream().map(commit -> generateId(commit.getHash())).collect(Collectors.toList());
        }
        return null;
    }

    private String generateId(String id) {
        // A null id returns null instead of being passed to generateDataId.
        return id == null ? null : BitbucketUtil.generateDataId(team, repo, id);
    }
}
