/*
 * Sends the device's push token to the server together with the stored device settings, and saves
 * the device the server returns. When started, the service fetches the current messaging token and
 * passes it to registerToken. That method is public and static, so it can also be called directly
 * with a token. It picks an asynchronous or a blocking Retrofit call depending on whether it runs
 * on the main thread.
 */
package com.solreto.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.solreto.models.ApiWrapper;
import com.solreto.models.Device;
import com.solreto.network.DeviceApi;
import com.solreto.network.RestClient;
import com.google.firebase.messaging.FirebaseMessaging;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Callback;

import java.io.IOException;

import app.core.DeviceStorage;

public class RegisterPushTokenService extends IntentService {

    private void uploadToken(String token) {
        registerToken(this, token);
    }

    public static void registerToken(Context context, String token) {

        // A null token ends the call without sending any request.
        if (token == null) {
            return;
        }

        Device device;
        if (DeviceStorage.hasDevice(context)) {
            device = DeviceStorage.loadDevice(context);
        } else {
            // Without a stored device, a fresh one is sent with both publication id lists null.
            device = new Device();
            device.setPublicationIds(null);
            device.setDownloadPublicationIds(null);
        }

        DeviceApi api = RestClient.createService(DeviceApi.class);
        Call<Device> call = api.updateDeviceSettings(token, new ApiWrapper(device));

        // A blocking execute on the main thread would throw NetworkOnMainThreadException, so the
        // main thread enqueues instead. On either path a failed or unsuccessful request leaves the
        // stored device unchanged.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Use the asynchronous version
            call.enqueue(new Callback<Device>() {
                @Override
                public void onFailure(Call<Device> call, Throwable t) {

                }

                @Override
                public void onResponse(Call<Device> call, Response<Device> response) {
                    if (response.isSuccessful()) {
                        Log.d("RegisterPushToken", "Token updated in main thread");
                        DeviceStorage.saveDevice(context, response.body());
                    }
                }
            });
        } else {
            // Use the synchronous version
            try {
                Response<Device> response = call.execute();
                if (response.isSuccessful()) {
                    DeviceStorage.saveDevice(context, response.body());
                    Log.d("RegisterPushToken", "Token updated in background thread");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public RegisterPushTokenService() {
        super("RegisterPushTokenService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The success listener is registered without an executor, so it runs on the main thread
        // and registerToken takes its enqueue branch.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(this::uploadToken);
    }
}
