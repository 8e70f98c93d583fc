/*
 * Single Retrofit POST that submits an ApiWrapper body to create a voucher, keeping only the
 * response status.
 */
package com.solreto.network;

import com.solreto.models.ApiWrapper;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface VoucherApi {

    @POST("/api/v4/vouchers.json")
    Call<Void> createVoucher(@Body ApiWrapper apiWrapper);

}
