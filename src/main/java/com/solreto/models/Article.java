/*
 * Describes a rectangular area on a numbered page that can be shown through the PageItem interface
 * and opened by URL. Position and size exist only in getRect; getX and getY return 0, and the
 * preview text, image and color are empty.
 */
package com.solreto.models;

import page.PageItem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.vocediferrara.R;

import java.io.Serializable;

import app.core.AuthSession;

public class Article implements PageItem, Serializable {

    private int pageNumber;

    private float x;
    private float y;
    private float width;
    private float height;

    private String url;

    /**
     * The id is the page number, so two areas on the same page share an id.
     */
    public int getId() {
        return pageNumber;
    }

    @Override
    public int getPageNumber() {
        return pageNumber;
    }

    @Override
    public float getX() {
        return 0;
    }

    @Override
    public float getY() {
        return 0;
    }

    @Override
    public String getPreviewText() {
        return null;
    }

    @Override
    public Bitmap getImage() {
        return null;
    }

    @Override
    public int getColor() {
        return 0;
    }

    /**
     * Builds the rectangle from origin plus size: x=10, y=20, width=100, height=50 gives left 10,
     * top 20, right 110, bottom 70.
     */
    @Override
    public RectF getRect() {
        return new RectF(x, y, width + x, height + y);
    }

    /**
     * Appends the app key resource and the current session token to the stored URL as query
     * parameters, so the result changes whenever the token does.
     */
    public String getUrl(Context context) {
        return String.format("%s?app_key=%s&token=%s", url, context.getString(R.string.app_key), AuthSession.getToken(context));
    }
}
