/*
 * Single Retrofit GET that fetches the games listing as one Games object.
 */
package com.solreto.network;

import com.solreto.models.Games;

import retrofit2.Call;

import retrofit2.http.GET;

public interface GameApi {

    @GET("/api/v4/games.json")
    Call<Games> getGames();

}
