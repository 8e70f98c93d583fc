/*
 * Holds the search result list; getResults returns that list itself.
 */
package com.solreto.models;

import java.util.ArrayList;

public class SearchResults {
    private ArrayList<SearchResult> results;

    public ArrayList<SearchResult> getResults() {
        return results;
    }
}
