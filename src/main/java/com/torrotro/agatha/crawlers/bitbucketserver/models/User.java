package com.torrotro.agatha.crawlers.bitbucketserver.models;

/**
 * A commit author or a pull request participant's user.
 */
public class User {
    private String name;
    private String emailAddress;
    private String displayName;

    public String getName() {
        return name;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getDisplayName() {
        return displayName;
    }
}
