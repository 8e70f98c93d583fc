/*
 * Integer id shared by Publication, SearchResult, Section and Subscription.
 */
package com.solreto.models;

public interface Identifiable {
    int getId();
}
