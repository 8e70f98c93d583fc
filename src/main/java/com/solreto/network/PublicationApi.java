/*
 * Retrofit calls for publication groups, all publications, and one publication by id.
 */
package com.solreto.network;

import com.solreto.models.Publication;
import com.solreto.models.PublicationGroup;

import retrofit2.Call;

import retrofit2.http.GET;
import retrofit2.http.Path;

import java.util.ArrayList;

public interface PublicationApi {

    /**
     * PublicationGroup.Collection is the one type whose top-level data field RestClient's Gson
     * keeps instead of unwrapping.
     */
    @GET("/api/v4/publication_groups.json")
    Call<PublicationGroup.Collection> getPublicationGroups();

    @GET("/api/v4/publications.json")
    Call<ArrayList<Publication>> getPublications();

    @GET("/api/v4/publications/{id}.json")
    Call<Publication> getPublication(@Path("id") int publicationId);

}
