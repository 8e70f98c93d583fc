/*
 * User data with name, email and password, built empty or from name and email. Each field can be
 * set, but the password has no getter, so it can only be written.
 */
package com.solreto.models;

public class User {
    private String firstName;
    private String lastName;
    private String email;
    /**
     * Set only through setPassword; the three-argument constructor leaves it null.
     */
    private String password;

    public User() {
    }

    public User(String firstName, String lastName, String email) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
