/*
 * Read-only subscription data; the price is kept as text and the publication ids as a list.
 */
package com.solreto.models;

import java.util.ArrayList;

/**
 * In-app subscription offered in the store under identifier, valid for the listed publications.
 */
public class Subscription implements Identifiable {
    private int id;
    private String identifier;
    private String description;
    private String price;
    /**
     * Boxed ids; the field is null unless it was filled in.
     */
    private ArrayList<Integer> publicationIds;

    @Override
    public int getId() {
        return id;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public ArrayList<Integer> getPublicationIds() {
        return publicationIds;
    }
}
