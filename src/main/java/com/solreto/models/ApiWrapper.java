/*
 * Holds one value of any type in a final data field set once at construction.
 */
package com.solreto.models;

public class ApiWrapper<T> {
    private final T data;

    public ApiWrapper(T data) {
        this.data = data;
    }
}
