package com.solreto.models;

/**
 * Web login session for print subscribers; url is the page that completes it.
 */
public class PrintAboSession {
    private String url;

    public String getUrl() {
        return url;
    }
}
