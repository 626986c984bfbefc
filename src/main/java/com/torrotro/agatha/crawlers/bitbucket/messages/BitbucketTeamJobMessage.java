/*
 * Job message scoped to a team, adding its id, name and display name. Its crawlUrl replaces the
 * base fallback: instead of a team URL built from baseUrl, it builds an entity listing from
 * entityUrl and pagelen. Every repository-level message inherits this rule unless it overrides it.
 */
package com.torrotro.agatha.crawlers.bitbucket.messages;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.torrotro.agatha.crawlers.bitbucket.BitbucketUrlHelper;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * <p/>
 * Bitbucket Team JobMessage
 */
public class BitbucketTeamJobMessage extends BitbucketJobMessage {
    private String teamId;
    private String teamName;
    private String teamDisplayName;

    public String getTeamId() {
        return teamId;
    }

    public BitbucketTeamJobMessage setTeamId(String teamId) {
        this.teamId = teamId;
        return this;
    }

    public String getTeamName() {
        return teamName;
    }

    public BitbucketTeamJobMessage setTeamName(String teamName) {
        this.teamName = teamName;
        return this;
    }

    public String getTeamDisplayName() {
        return teamDisplayName;
    }

    public BitbucketTeamJobMessage setTeamDisplayName(String teamDisplayName) {
        this.teamDisplayName = teamDisplayName;
        return this;
    }

    /**
     * Example: with url null, entityUrl set and pagelen 30, this returns entitiesUrl(entityUrl,
     * 30). With url set, the url is parsed directly and pagelen has no effect. A malformed url
     * becomes a CrawlerWorkException.
     */
    @Override
    @JsonIgnore
    public URL crawlUrl() throws CrawlerWorkException {
        try {
            return this.getUrl() == null ? BitbucketUrlHelper.entitiesUrl(this.getEntityUrl(), this.getPagelen()) : new URL(this.getUrl());
        } catch (MalformedURLException e) {
            throw new CrawlerWorkException(e);
        }
    }
}
