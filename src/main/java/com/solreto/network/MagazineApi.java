/*
 * Retrofit calls for magazines: one by id, an archive filtered by publication, year, month and
 * search text, a magazine's text articles, and a paged list of one publication's magazines.
 */
package com.solreto.network;

import com.solreto.models.Magazine;
import com.solreto.models.TextArticle;

import retrofit2.Call;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import java.util.ArrayList;

public interface MagazineApi {

    @GET("/api/v4/magazines/{id}.json")
    Call<Magazine> getMagazine(@Path("id") int magazineId);

    /**
     * Retrofit leaves out a query parameter whose value is null, so query may be null to skip the
     * text filter, while the int filters are always sent.
     */
    @GET("/api/v4/archive.json")
    Call<ArrayList<Magazine>> getArchive(@Query("publication_id") int publicationId,
                                         @Query("year") int year,
                                         @Query("month") int month,
                                         @Query("q") String query);

    @GET("/api/v4/magazine_articles.json")
    Call<ArrayList<TextArticle>> getMagazineArticles(@Query("magazine_id") int id, @Query("q") String query);

    /**
     * All three paging values are always sent, because primitive ints cannot be null.
     */
    @GET("/api/v4/publications/{id}/magazines.json")
    Call<ArrayList<Magazine>> getPublicationMagazines(@Path("id") int publicationId,
                                                      @Query("page") int page,
                                                      @Query("per_page") int perPage,
                                                      @Query("padding") int padding);

}
