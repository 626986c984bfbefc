package com.torrotro.agatha.crawlers.bitbucketserver.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class Comment {
    /**
     * The server sends the replies to a comment as "comments".
     */
    @JsonProperty("comments")
    private List<Comment> replies;

    public List<Comment> getReplies() {
        return replies;
    }
}
