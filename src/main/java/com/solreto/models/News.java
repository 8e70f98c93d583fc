/*
 * Holds one news entry: text fields, image, author, ad id, publish date and an optional reference
 * to a magazine page. The type arrives as a raw string and getType maps it to the enum on each
 * call, so unexpected values become UNKNOWN rather than failing.
 */
package com.solreto.models;

import java.io.Serializable;
import java.util.Date;

public class News implements Identifiable, Serializable {

    private final int id;
    private String type;
    private String title;
    private String link;
    private String text;
    private String shortText;
    private Date publishedOn;
    private String imageUrl;
    private String imageDescription;
    private String adId;
    private String author;
    private Magazine magazine;

    public News(int id) {
        this.id = id;
    }

    /**
     * DEFAULT is produced only for a missing type string; UNKNOWN covers any string not matched.
     */
    public enum Type {
        UNKNOWN,

        DEFAULT,

        LINK,

        PREVIEW,

        JOKE,

        AD
    }

    /**
     * The match is exact and case-sensitive: "joke" gives JOKE, but "Joke", "" and even "default"
     * give UNKNOWN. Only null gives DEFAULT.
     */
    public Type getType() {
        if (type == null) {
            return Type.DEFAULT;
        }

        Type newsType;
        switch (type) {
            case "link":
                newsType = Type.LINK;
                break;

            case "preview":
                newsType = Type.PREVIEW;
                break;

            case "joke":
                newsType = Type.JOKE;
                break;

            case "ad":
                newsType = Type.AD;
                break;

            default:
                newsType = Type.UNKNOWN;
        }

        return newsType;
    }

    /**
     * Ad identifier, used for entries of type AD.
     */
    public String getAdId() {
        return adId;
    }

    public String getAuthor() {
        return author;
    }

    @Override
    public int getId() {
        return id;
    }

    public String getImageDescription() {
        return imageDescription;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLink() {
        return link;
    }

    public Magazine getMagazine() {
        return magazine;
    }

    public Date getPublishedOn() {
        return publishedOn;
    }

    public String getShortText() {
        return shortText;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }


    /**
     * Points at a page within a magazine by id and page number; it is a separate class from the
     * top-level Magazine model.
     */
    public static class Magazine implements Serializable {
        private int id;
        private int pageNumber;

        public int getId() {
            return id;
        }

        public int getPageNumber() {
            return pageNumber;
        }
    }
}
