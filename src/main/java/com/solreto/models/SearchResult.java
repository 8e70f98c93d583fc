package com.solreto.models;

import java.util.Date;

/**
 * A magazine with the number of its pages that match the search.
 */
public class SearchResult implements Identifiable {
    private int id;
    private String title;
    private String imageUrl;
    private Date publishedAt;
    private int count;

    @Override
    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Date getPublishedAt() {
        return publishedAt;
    }

    public int getCount() {
        return count;
    }
}
