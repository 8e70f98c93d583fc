/*
 * Models a named group of publications with a scale factor, plus a Collection that reads a list of
 * groups from a JSON "data" key and an optional message from "meta". The message counts only when
 * it has text, and it offers an action only when it also has a label and URL.
 */
package com.solreto.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class PublicationGroup implements Identifiable, Serializable {

    /**
     * Top-level response shape: Gson fills groups from "data" and message from "meta".
     */
    public static class Collection {

        public static class Message implements Serializable {
            private String label;
            private String text;
            private String url;

            public String getLabel() {
                return label;
            }

            public String getText() {
                return text;
            }

            public String getUrl() {
                return url;
            }

            /**
             * An action needs both a URL and a label that are non-null and non-empty; a message
             * with text but no URL shows no action.
             */
            public boolean hasAction(){
                return url != null && label != null && !url.isEmpty() && !label.isEmpty();
            }
        }

        @SerializedName("data")
        private ArrayList<PublicationGroup> groups;

        @SerializedName("meta")
        private Message message;

        /**
         * Returns null when the message or its text is missing or empty, so callers need only a
         * null check before showing it.
         */
        public Message getMessage() {
            if (message != null && message.getText() != null && !message.getText().isEmpty()) {
                return message;
            } else {
                return null;
            }
        }

        public ArrayList<PublicationGroup> getPublicationGroups() {
            return groups;
        }
    }

    final private int id;
    final private String name;

    final private ArrayList<Publication> publications;
    /**
     * The only mutable field; starts at 1.0 and is changed through setScale.
     */
    private float scale = 1.0f;


    public PublicationGroup(int id, String name, ArrayList<Publication> publications) {
        this.id = id;
        this.name = name;
        this.publications = publications;
    }

    @Override
    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Publication> getPublications() {
        return publications;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

}
