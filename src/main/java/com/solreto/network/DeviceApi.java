/*
 * Single Retrofit call that PUTs an ApiWrapper body to the device settings named by token and
 * returns the resulting Device.
 */
package com.solreto.network;

import com.solreto.models.ApiWrapper;
import com.solreto.models.Device;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface DeviceApi {

    /**
     * Retrofit URL-encodes token into the path segment.
     */
    @PUT("/api/v4/device_settings/{token}.json")
    Call<Device> updateDeviceSettings(@Path("token") String token, @Body ApiWrapper apiWrapper);

}
