/*
 * Fills the nested Other section of a pull-request model with derived data: commit and comment
 * counts, author and merger names, change-log sizes, the raw entity, and a Relations object of
 * commit links. Commit IDs are scoped to the project and repo given at construction through
 * generateId, which maps null to null so missing references stay null. Activities drive the merger
 * name, the merge commit and the comment count, and each of those paths treats a null activity
 * list as nothing found.
 */
package com.torrotro.agatha.crawlers.bitbucketserver.transform.aggregators;

import com.torrotro.agatha.crawlers.bitbucketserver.BitbucketServerUtil;
import com.torrotro.agatha.crawlers.bitbucketserver.models.Activity;
import com.torrotro.agatha.crawlers.bitbucketserver.models.Comment;
import com.torrotro.agatha.crawlers.bitbucketserver.models.Commit;
import com.torrotro.agatha.crawlers.bitbucketserver.models.PullRequest;
import com.torrotro.agatha.crawlers.bitbucketserver.models.User;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.models.pr.Other;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.models.pr.PullRequestUM;
import com.torrotro.agatha.crawlers.bitbucketserver.transform.models.pr.Relations;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class OthersAggregator implements Aggregator {
    private String project;
    private String repo;

    public OthersAggregator(String project, String repo) {
        this.project = project;
        this.repo = repo;
    }

    @Override
    public void populate(PullRequestUM pullRequestUM, PullRequest pullRequest) {
        // Reuses an existing Other, so fields set on it earlier are kept; only the fields below
        // are overwritten.
        if (pullRequestUM.getOther() == null){
            pullRequestUM.setOther(new Other());
        }
        Other other = pullRequestUM.getOther();
        other.setRelations(relations(pullRequest));
        other.setCommits(noOfCommits(pullRequest));
        other.setComments(noOfComments(pullRequest));
        other.setDescription(pullRequest.getDescription());
        // Author, its user, the change log and, inside relations, fromRef are read without null
        // checks, so each must be present or a NullPointerException ends the conversion.
        other.setCreatedBy(pullRequest.getAuthor().getUser().getDisplayName());
        other.setMergedBy(mergedBy(pullRequest));
        other.setChangedFiles(pullRequest.getChangeLog().getNoOfFilesChanged());
        other.setChangedLines(pullRequest.getChangeLog().getNoOfLinesChanged());
        other.setRaw(pullRequest);
    }

    private String mergedBy(PullRequest pullRequest) {
        return doneBy(pullRequest, activity -> activity.getAction().equalsIgnoreCase("merged"));
    }

    /**
     * Returns the display name of the user on the first activity, in list order, that passes the
     * predicate; null when activities are null, when nothing matches, or when the matched activity
     * has no user.
     */
    private String doneBy(PullRequest pullRequest, Predicate<Activity> actionTypeValidator) {
        if (pullRequest.getActivities() == null) {
            return null;
        }
        return pullRequest.getActivities().stream()
                .filter(actionTypeValidator)
                .findFirst().map(Activity::getUser)
                .map(User::getDisplayName).orElse(null);
    }

    private int noOfCommits(PullRequest pullRequest) {
        // commitIds returns null for a null or empty commit list, which is reported here as 0
        // rather than passed on.
        List<String> commitIds = commitIds(pullRequest);
        if (commitIds == null || commitIds.isEmpty()) {
            return 0;
        }
        return commitIds.size();
    }

    private int noOfComments(PullRequest pullRequest) {
        if (pullRequest.getActivities() == null) {
            return 0;
        }
        return pullRequest.getActivities()
                .stream()
                .map(Activity::getComment)
                .mapToInt(this::countIncludingNestedComments)
                .sum();
    }

    /**
     * Counts a comment plus all its replies at every depth: a comment with replies R1 (no reply
     * list) and R2 (one reply) gives 1 + 1 + (1 + 1) = 4. A null comment, as on activities that
     * carry none, counts 0, and an empty reply list counts just the comment itself.
     */
    private int countIncludingNestedComments(Comment comment) {
        if (comment == null) {
            return 0;
        }
        if (comment.getReplies() == null) {
            return 1;
        }
        return 1 + comment.getReplies().stream().mapToInt(this::countIncludingNestedComments).sum();
    }

    private Relations relations(PullRequest pullRequest) {
        Relations relations = new Relations();
        Map<String, Object> commitsMap = new HashMap<>();
        List<String> commitIds = commitIds(pullRequest);
        // The "to" entry holds scoped commit IDs, or null when the pull request has no commits.
        commitsMap.put("to", commitIds);
        relations.setCommits(commitsMap);
        relations.setLastCommitId(lastCommitId(pullRequest));
        relations.setMergeCommitId(mergeCommitId(pullRequest));
        return relations;
    }

    private String lastCommitId(PullRequest pullRequest) {
        return generateId(pullRequest.getFromRef().getLatestCommit());
    }

    private String mergeCommitId(PullRequest pullRequest) {
        if (pullRequest.getActivities() == null) {
            return null;
        }
        // Uses the same first case-insensitive "merged" match as mergedBy, so the merger name and
        // the merge commit come from one activity.
        String mergeCommitId = pullRequest.getActivities()
                .stream()
                .filter(activity -> activity.getAction().equalsIgnoreCase("merged"))
                .findFirst().map(Activity::getCommit).map(Commit::getId).orElse(null);
        return generateId(mergeCommitId);
    }

    private List<String> commitIds(PullRequest pullRequest) {
        if (pullRequest.getCommits() == null || pullRequest.getCommits().isEmpty()) {
            return null;
        }
        return pullRequest.getCommits().stream().map(commit -> generateId(commit.getId())).collect(Collectors.toList());
    }

    /**
     * Null stays null, so absent commits give null links instead of a scoped ID built from null.
     */
    private String generateId(String id) {
        return id == null ? null : BitbucketServerUtil.generateDataId(project, repo, id);
    }
}
