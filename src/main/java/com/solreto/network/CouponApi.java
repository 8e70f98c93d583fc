/*
 * Retrofit calls that list every coupon or fetch one by its numeric id, which fills the {id} path
 * segment.
 */
package com.solreto.network;

import com.solreto.models.Coupon;

import retrofit2.Call;

import retrofit2.http.GET;
import retrofit2.http.Path;

import java.util.List;

public interface CouponApi {

    @GET("/api/v4/coupons.json")
    Call<List<Coupon>> getCoupons();

    @GET("/api/v4/coupons/{id}.json")
    Call<Coupon> getCoupon(@Path("id") int id);

}
