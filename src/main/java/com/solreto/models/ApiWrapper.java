package com.solreto.models;

/**
 * Carries an arbitrary payload in a single field named data; it has no getter.
 */
public class ApiWrapper {
    private final Object data;

    public ApiWrapper(Object data) {
        this.data = data;
    }
}
