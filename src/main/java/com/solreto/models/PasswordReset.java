/*
 * Carries the email address for a password reset request in one final field.
 */
package com.solreto.models;

public class PasswordReset {
    final String email;

    public PasswordReset(String email) {
        this.email = email;
    }
}
