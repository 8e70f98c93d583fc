/*
 * Holds two lists of publication ids, one general and one for downloads, each replaceable by a
 * setter, together with a constant format number.
 */
package com.solreto.models;

import java.util.ArrayList;

public class Device {

    /**
     * Final and always 1; as an instance field it is part of the object's serialized form.
     */
    private final int serializationVersion = 1;

    private ArrayList<Integer> publicationIds;
    private ArrayList<Integer> downloadPublicationIds;

    /**
     * Both lists start empty, so the getters return non-null lists unless a setter is later given
     * null.
     */
    public Device() {
        publicationIds = new ArrayList<>();
        downloadPublicationIds = new ArrayList<>();
    }

    public ArrayList<Integer> getDownloadPublicationIds() {
        return downloadPublicationIds;
    }

    public ArrayList<Integer> getPublicationIds() {
        return publicationIds;
    }

    public void setDownloadPublicationIds(ArrayList<Integer> downloadPublicationIds) {
        this.downloadPublicationIds = downloadPublicationIds;
    }

    public void setPublicationIds(ArrayList<Integer> publicationIds) {
        this.publicationIds = publicationIds;
    }
}
