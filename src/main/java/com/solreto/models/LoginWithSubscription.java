/*
 * Holds a print subscription value and a last name, both final and without getters.
 */
package com.solreto.models;

public class LoginWithSubscription {
    private final String printAbo;
    private final String lastName;

    public LoginWithSubscription(String printAbo, String lastName) {
        this.printAbo = printAbo;
        this.lastName = lastName;
    }
}
