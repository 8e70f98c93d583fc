/*
 * Single paged Retrofit GET for the purchased magazines list.
 */
package com.solreto.network;

import com.solreto.models.Magazine;

import retrofit2.Call;

import retrofit2.http.GET;
import retrofit2.http.Query;

import java.util.ArrayList;

public interface PurchaseHistoryApi {

    /**
     * Without a leading slash this path is resolved against the base URL's path rather than the
     * host root.
     */
    @GET("api/v4/purchases.json")
    Call<ArrayList<Magazine>> getPurchases(@Query("page") int page);

}
