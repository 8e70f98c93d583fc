/*
 * Holds one message entry with image URL, title, text, publish time and link, exposed through
 * read-only getters; it has no constructor arguments or setters.
 */
package com.solreto.models;

import java.io.Serializable;
import java.util.Date;

public class MessageItem implements Serializable {

    private String imageUrl;
    private String title;
    private String text;
    private Date publishedAt;
    private String link;

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLink() {
        return link;
    }

    public Date getPublishedAt() {
        return publishedAt;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }
}
