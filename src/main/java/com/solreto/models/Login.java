/*
 * Holds a login email and password, both final, with no getters.
 */
package com.solreto.models;

public class Login {
    private final String loginEmail;
    private final String password;

    public Login(String loginEmail, String password) {
        this.loginEmail = loginEmail;
        this.password = password;
    }
}
