/*
 * Describes one magazine issue with its metadata, optional product, version and annexes, and
 * builds the service URLs for its areas, buttons, JSON, PDF and sections. Each built URL puts the
 * id, the app key resource and the current session token into a fixed path on the service host.
 * The token is read at call time, so a URL built before a login change carries the old token. The
 * version is compared against a stored Download to decide whether an issue must be fetched again.
 */
package com.solreto.models;

import android.content.Context;

import com.vocediferrara.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import app.core.AuthSession;

public class Magazine implements Identifiable, Serializable {

    private final int id;
    private String name;
    private String description;
    private Date publishedOn;
    private String imageUrl;
    private String pdfUrl;
    private int totalArticles;
    private int version; // See Download.requiresUpdate()
    private int publicationId;

    /**
     * Optional; hasProduct reports whether it is set, and a change in that state against a
     * Download counts as needing an update.
     */
    private Product product;

    /**
     * Supplementary issues of the same type, nested to any depth; null when the data carried none.
     */
    private ArrayList<Magazine> annexes;

    public Magazine(int id) {
        this.id = id;
    }

    @Override
    public int getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public Date getPublishedOn() {
        return publishedOn;
    }

    public Product getProduct() {
        return product;
    }

    public boolean hasProduct() {
        return product != null;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public ArrayList<Magazine> getAnnexes() {
        return annexes;
    }

    public int getVersion() {
        return version;
    }

    public int getPublicationId() {
        return publicationId;
    }

    /**
     * True only for a positive article count, so zero or a negative count both mean no articles.
     */
    public boolean hasArticles() { return totalArticles > 0; }

    /**
     * The host is joined into the pattern, then the three placeholders take the id, app key and
     * token; id 7 gives host + "/api/v4/magazines/7/areas.json?app_key=<key>&token=<token>".
     */
    public String getArticlesUrl(Context context) {
        return String.format(context.getString(R.string.service_host) + "/api/v4/magazines/%s/areas.json?app_key=%s&token=%s", id, context.getString(R.string.app_key), AuthSession.getToken(context));
    }

    public String getButtonsUrl(Context context) {
        return String.format(context.getString(R.string.service_host) + "/api/v4/magazines/%s/buttons.json?app_key=%s&token=%s", id, context.getString(R.string.app_key), AuthSession.getToken(context));
    }

    public String getJsonUrl(Context context) {
        return String.format(context.getString(R.string.service_host) + "/api/v4/magazines/%s.json?app_key=%s&token=%s", id, context.getString(R.string.app_key), AuthSession.getToken(context));
    }

    /**
     * A PDF URL supplied with the data is returned as is, without app key or token; only when it
     * is null is the service URL built from the id.
     */
    public String getPdfUrl(Context context) {
        if (pdfUrl != null) {
            return pdfUrl;
        } else {
            return String.format(context.getString(R.string.service_host) + "/api/v4/magazines/%s.pdf?app_key=%s&token=%s", id, context.getString(R.string.app_key), AuthSession.getToken(context));
        }
    }

    public String getSectionsUrl(Context context) {
        return String.format(context.getString(R.string.service_host) + "/api/v4/magazines/%s/sections.json?app_key=%s&token=%s", id, context.getString(R.string.app_key), AuthSession.getToken(context));
    }
}
