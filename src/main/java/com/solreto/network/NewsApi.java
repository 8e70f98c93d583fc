/*
 * Retrofit calls for posts: a paged list, one post by id, and a check on the same post URL.
 */
package com.solreto.network;

import com.solreto.models.News;

import retrofit2.Call;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import java.util.ArrayList;

public interface NewsApi {

    @GET("/api/v4/posts.json")
    Call<ArrayList<News>> getPosts(@Query("page") int page, @Query("per_page") int perPage);

    @GET("/api/v4/posts/{id}.json")
    Call<News> getPost(@Path("id") int postId);

    /**
     * Requests the same URL as getPost but discards the body, so callers learn only whether the
     * request succeeded.
     */
    @GET("/api/v4/posts/{id}.json")
    Call<Void> checkPost(@Path("id") int postId);

}
