/*
 * Single Retrofit POST that sends an ApiWrapper body to the password reset endpoint and ignores
 * the response body.
 */
package com.solreto.network;

import com.solreto.models.ApiWrapper;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface PasswordResetApi {

    @POST("/api/v4/password_reset")
    Call<Void> resetPassword(@Body ApiWrapper apiWrapper);

}
