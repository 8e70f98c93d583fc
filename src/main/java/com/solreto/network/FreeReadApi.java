/*
 * Single Retrofit POST that records a free read from an ApiWrapper body; Void means only the
 * response status matters.
 */
package com.solreto.network;

import com.solreto.models.ApiWrapper;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface FreeReadApi {

    @POST("/api/v4/free_reads.json")
    Call<Void> createFreeRead(@Body ApiWrapper apiWrapper);

}
