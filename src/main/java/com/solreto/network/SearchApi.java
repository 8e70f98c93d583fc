/*
 * Retrofit page searches, within one publication or across all, with paging, text, ordering and a
 * date filter.
 */
package com.solreto.network;

import com.solreto.models.SearchResults;

import retrofit2.Call;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface SearchApi {

    /**
     * The path has no leading slash, so it resolves against the base URL's path; any null String
     * argument drops its query parameter.
     */
    @GET("api/v4/pages/search.json")
    Call<SearchResults> searchPublicationPages(@Query("publication_id") int publicationId,
                                               @Query("page") int page,
                                               @Query("q") String query,
                                               @Query("order_by") String orderBy,
                                               @Query("order_way") String orderWay,
                                               @Query("date") String month);

    /**
     * Same endpoint and parameters except that no publication_id is sent.
     */
    @GET("api/v4/pages/search.json")
    Call<SearchResults> searchPages(@Query("page") int page,
                                    @Query("q") String query,
                                    @Query("order_by") String orderBy,
                                    @Query("order_way") String orderWay,
                                    @Query("date") String month);
}
