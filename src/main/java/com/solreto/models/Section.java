package com.solreto.models;

import java.io.Serializable;

/**
 * Named page range of a magazine; both ends are inclusive.
 */
public class Section implements Identifiable, Serializable {
    private int id;
    private String name;
    private int fromPage;
    private int toPage;

    @Override
    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getFromPage() {
        return fromPage;
    }

    public int getToPage() {
        return toPage;
    }
}
