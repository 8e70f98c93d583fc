/*
 * Gallery entry with a URL and a description.
 */
package com.solreto.models;

public interface Gallery {
    String getUrl();

    String getDescription();
}
