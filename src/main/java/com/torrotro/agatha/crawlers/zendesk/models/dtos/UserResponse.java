package com.torrotro.agatha.crawlers.zendesk.models.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The answer of users/me.json. Without valid credentials Zendesk answers with an anonymous user
 * that has no email.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserResponse {

    @JsonProperty
    private User user;

    public boolean hasAuthenticatedUser(String username) {
        return user != null && user.email != null && user.email.equalsIgnoreCase(username);
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class User {
        private String email;

        public String getEmail() {
            return email;
        }
    }
}
