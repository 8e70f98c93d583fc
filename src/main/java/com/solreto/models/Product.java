/*
 * Product data with its optional list of actions, each a type, label, title, text and link.
 * getFreeReadAction searches that list for the free_read type. Both classes are Serializable, so a
 * product can be put whole into an Intent extra or a Bundle.
 */
package com.solreto.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What a magazine costs and how it can be had: store purchase, free read or the listed actions.
 */
public class Product implements Serializable {
    private int magazineId;
    private String googlePlayId;
    private String title;
    private String reason;
    private String imageUrl;
    private float price;
    private boolean isFreeRead;
    private boolean availableWithLogin;
    private ArrayList<Action> actions;

    /**
     * Action must be Serializable too; otherwise serializing a product that holds actions would
     * throw.
     */
    public static class Action implements Serializable {
        private String type;
        private String label;
        private String title;
        private String text;
        private String link;

        public String getType() {
            return type;
        }

        public String getLabel() {
            return label;
        }

        public String getTitle() {
            return title;
        }

        public String getText() {
            return text;
        }

        public String getLink() {
            return link;
        }
    }

    public int getMagazineId() {
        return magazineId;
    }

    public String getGooglePlayId() {
        return googlePlayId;
    }

    public String getTitle() {
        return title;
    }

    public String getReason() {
        return reason;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public float getPrice() {
        return price;
    }

    public boolean getIsFreeRead() {
        return isFreeRead;
    }

    public boolean isAvailableWithLogin() {
        return availableWithLogin;
    }

    public ArrayList<Action> getActions() {
        return actions;
    }

    /**
     * The first action of type free_read, or null.
     */
    public Action getFreeReadAction() {
        // A product without actions (null list) has no free read action.
        if (actions != null) {
            for (Action action : actions) {
                // Comparing from the literal also copes with a null type, which simply does not
                // match; with two free_read actions, the earlier one is returned.
                if ("free_read".equals(action.getType())) {
                    return action;
                }
            }
        }
        return null;
    }
}
