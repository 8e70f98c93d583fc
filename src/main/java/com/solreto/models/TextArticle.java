/*
 * Describes one text article by id, section, title, the page numbers it appears on and an optional
 * image wrapper whose URL getImageUrl unwraps.
 */
package com.solreto.models;

import java.io.Serializable;
import java.util.ArrayList;

public class TextArticle implements Identifiable, Serializable {
    private ArrayList<Integer> pageNumbers;
    private int id;
    private String section;
    private String title;
    private Image image;

    @Override
    public int getId() {
        return id;
    }

    /**
     * A missing image object gives a null URL instead of throwing.
     */
    public String getImageUrl() {
        return image != null ? image.getUrl() : null;
    }

    public ArrayList<Integer> getPageNumbers() {
        return pageNumbers;
    }

    public String getSection() {
        return section;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Wraps the image URL, read from the image object's imageUrl field.
     */
    public static class Image implements Serializable {
        private String imageUrl;

        public String getUrl() {
            return imageUrl;
        }
    }
}
