package com.solreto.models;

/**
 * Session token the server issues, with the user it belongs to (null for an anonymous device).
 */
public class AuthToken {
    private final String token;
    private final User user;

    public AuthToken(String token, User user) {
        this.token = token;
        this.user = user;
    }

    public String getToken() {
        return token;
    }

    public User getUser() {
        return user;
    }
}
