/*
 * Models a tappable page element, either an action such as a link, media, gallery, magazine jump
 * or game, or a marker drawn at a point on a page. The JSON names on the enum map incoming strings
 * to types. The image type falls back to the action type, and getAnalyticsType uses both to pick a
 * label. A bitmap can be attached after loading, and the color falls back to red.
 */
package com.solreto.models;

import page.PageItem;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Button implements Serializable, PageItem {
    private int id;
    private float x;
    private float y;
    private Type type;
    private String url;
    private int linkedMagazineId;
    private int color;
    /**
     * Entries for multi-item types such as a gallery; null when the data carried none.
     */
    private ArrayList<Item> items;
    private String previewText;
    private int pageNumber;
    private boolean authRequired;

    /**
     * Read from the JSON key "image" and typed with the same enum, so an element can look like one
     * kind, for example video, while acting as another.
     */
    @SerializedName("image")
    private Type imageType;

    /**
     * Transient, so the loaded bitmap is left out of both Java serialization and Gson output and
     * must be set again with setImage.
     */
    private transient Bitmap imageBitmap;

    public enum Type {
        @SerializedName("link") LINK,
        @SerializedName("gallery") GALLERY,
        @SerializedName("audio") AUDIO,
        @SerializedName("discussion") DISCUSSION,
        @SerializedName("document") DOCUMENT,
        @SerializedName("magazine") MAGAZINE,
        @SerializedName("mail") MAIL,
        @SerializedName("video") VIDEO,
        @SerializedName("youtube") YOUTUBE,
        @SerializedName("vimeo") VIMEO,
        @SerializedName("wikipedia") WIKIPEDIA,
        @SerializedName("game_letter_hunt") GAME_LETTER_HUNT,
        @SerializedName("game_choice") GAME_CHOICE,
        @SerializedName("game_lucky_call") GAME_LUCKY_CALL,
        @SerializedName("game_mushroom_hunt") GAME_MUSHROOM_HUNT,
        /**
         * Has no JSON name; getType returns it when type is null.
         */
        UNKNOWN
    }

    public int getId() {
        return id;
    }

    @Override
    public int getPageNumber() {
        return pageNumber;
    }

    @Override
    public float getX() {
        return x;
    }

    @Override
    public float getY() {
        return y;
    }

    @Override
    public RectF getRect() {
        return null;
    }

    @Override
    public Bitmap getImage() {
        return imageBitmap;
    }

    @Override
    public String getPreviewText() {
        return previewText;
    }

    /**
     * A stored value of 0 (unset, or fully transparent black) is replaced by opaque red, so an
     * element without a color still shows; any other value is returned unchanged.
     */
    @Override
    public int getColor() {
        int resultColor = color;

        if ((color == 0)) {
            resultColor = Color.argb(255, 255, 0, 0);
        }

        return resultColor;
    }

    public void setImage(Bitmap bitmap) {
        this.imageBitmap = bitmap;
    }

    /**
     * Never returns null: a missing type reads as UNKNOWN, which the analytics switch maps to
     * "unknown".
     */
    public Type getType() {
        return type != null ? type : Type.UNKNOWN;
    }

    /**
     * Only an explicit UNKNOWN image type falls back to the action type: imageType UNKNOWN with
     * type LINK gives LINK, but a null imageType is returned as null.
     */
    public Type getImageType() {
        return imageType == Type.UNKNOWN ? type : imageType;
    }

    public String getUrl() {
        return url;
    }

    public boolean isAuthRequired() {
        return authRequired;
    }

    public int getMagazineId() {
        return linkedMagazineId;
    }

    public ArrayList<Item> getItems() {
        return items;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Maps the action type to a fixed label. A LINK whose image type is VIDEO, YOUTUBE or VIMEO
     * reports "video", otherwise "link". YOUTUBE, VIMEO, WIKIPEDIA and UNKNOWN as action types
     * fall to "unknown".
     */
    public String getAnalyticsType() {
        String analyticsType;

        switch (getType()) {
            case AUDIO:        analyticsType = "audio";   break;
            case DOCUMENT:     analyticsType = "document"; break;
            case VIDEO:        analyticsType = "video";   break;
            case DISCUSSION:   analyticsType = "discussion";  break;
            case MAGAZINE:     analyticsType = "magazine";  break;
            case MAIL:         analyticsType = "mail";  break;
            case GALLERY:      analyticsType = "gallery";  break;
            case GAME_CHOICE:        analyticsType = "game_choice";  break;
            case GAME_LETTER_HUNT:   analyticsType = "game_letter_hunt";  break;
            case GAME_LUCKY_CALL:    analyticsType = "game_lucky_call";  break;
            case GAME_MUSHROOM_HUNT: analyticsType = "game_mushroom_hunt"; break;

            case LINK:
                List<Type> videoTypes = Arrays.asList(Type.VIDEO, Type.YOUTUBE, Type.VIMEO);
                analyticsType = videoTypes.contains(getImageType()) ? "video" : "link";
                break;

            default:
                analyticsType = "unknown";
        }

        return analyticsType;
    }

    /**
     * One entry of a button's item list with id, URL and description, exposed through the
     * Identifiable and Gallery getters.
     */
    public static class Item implements Serializable, Identifiable, Gallery {
        int id;
        String url;
        String description;

        @Override
        public int getId() {
            return id;
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public String getDescription() {
            return description;
        }
    }
}
