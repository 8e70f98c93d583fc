/*
 * Retrofit calls that read the current user and PATCH it with an ApiWrapper body, each returning a
 * User.
 */
package com.solreto.network;

import com.solreto.models.ApiWrapper;
import com.solreto.models.User;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PATCH;

public interface UserApi {

    @GET("/api/v4/user.json")
    Call<User> getUser();

    @PATCH("/api/v4/user.json")
    Call<User> updateUser(@Body ApiWrapper apiWrapper);

}
