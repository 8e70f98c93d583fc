/*
 * Publication with an id, name, image URL and archive settings. It is Serializable, so it can
 * travel in an Intent extra or a Bundle.
 */
package com.solreto.models;

import java.io.Serializable;

public class Publication implements Identifiable, Serializable {
    private int id;
    private String name;
    private String imageUrl;
    private boolean archiveEnabled;
    private int archiveStartYear;

    @Override
    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isArchiveEnabled() {
        return archiveEnabled;
    }

    public int getArchiveStartYear() {
        return archiveStartYear;
    }
}
