/*
 * Retrofit calls that list in-app subscriptions and report store purchases to the server as
 * form-encoded data[...] fields.
 */
package com.solreto.network;

import com.solreto.models.Subscription;

import retrofit2.Call;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

import java.util.ArrayList;

public interface PurchaseApi {

    @GET("/api/v4/in_app_subscriptions.json")
    Call<ArrayList<Subscription>> getInAppSubscriptions();

    /**
     * magazineId is boxed so it can be null, in which case Retrofit leaves the data[magazine_id]
     * field out of the form.
     */
    @FormUrlEncoded
    @POST("/api/v4/in_app_purchases.json")
    Call<Void> createInAppPurchase(
            @Field("data[sku]") String sku,
            @Field("data[purchase_token]") String purchaseToken,
            @Field("data[package_name]") String packageName,
            @Field("data[magazine_id]") Integer magazineId);

    /**
     * All three fields are strings; purchase and signature are sent as given apart from form
     * encoding.
     */
    @FormUrlEncoded
    @POST("/api/v4/google_purchases.json")
    Call<Void> createGooglePurchase(
            @Field("data[magazine_id]") String magazineId,
            @Field("data[purchase]") String purchase,
            @Field("data[signature]") String signature);

}
