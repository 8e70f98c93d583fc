/*
 * Single Retrofit GET that fetches one MessageItem from the message endpoint.
 */
package com.solreto.network;

import com.solreto.models.MessageItem;

import retrofit2.Call;

import retrofit2.http.GET;

public interface MessageApi {

    @GET("/api/v4/message.json")
    Call<MessageItem> getMessage();

}
