/*
 * Declares Retrofit calls that obtain auth tokens and PrintAboSession records, sending ApiWrapper
 * bodies through the shared Gson.
 */
package com.solreto.network;

import com.solreto.models.ApiWrapper;
import com.solreto.models.AuthToken;
import com.solreto.models.PrintAboSession;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface AuthApi {

    /**
     * Posts to the same path as createAuthToken but with no request body.
     */
    @POST("/api/v4/auth_tokens.json")
    Call<AuthToken> requestAuthToken();

    @POST("/api/v4/auth_tokens.json")
    Call<AuthToken> createAuthToken(@Body ApiWrapper apiWrapper);

    @POST("/api/v4/print_abo_sessions.json")
    Call<PrintAboSession> createPrintAboSession(@Body ApiWrapper apiWrapper);

}
