/*
 * Groups text articles under a section name. The id comes from the name's hash, so two sections
 * with the same name share an id.
 */
package com.solreto.models;

import java.io.Serializable;
import java.util.ArrayList;

public class TextArticleSection implements Identifiable, Serializable {

    private final ArrayList<TextArticle> articles;
    private final String name;

    public TextArticleSection(String name, ArrayList<TextArticle> articles) {
        this.name = name;
        this.articles = articles;
    }

    /**
     * Throws NullPointerException if the section was built with a null list.
     */
    public int getArticleCount() {
        return articles.size();
    }

    public ArrayList<TextArticle> getArticles() {
        return articles;
    }

    /**
     * Derived from the name string, for example "Sport".hashCode(); a null name throws
     * NullPointerException here.
     */
    @Override
    public int getId() {
        return name.hashCode();
    }

    public String getName() {
        return name;
    }
}
