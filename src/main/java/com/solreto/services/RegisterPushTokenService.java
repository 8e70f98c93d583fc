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

import ha.b_2;
import ha.d0_2;
import ha.d_2;

import java.io.IOException;

import app.core.DeviceStorage;

/**
 * IntentService that sends the push token together with the device settings, and keeps the device
 * the server returns.
 */
public class RegisterPushTokenService extends IntentService {

    private void uploadToken(String token) {
        registerToken(this, token);
    }

    public static void registerToken(Context context, String token) {

        // A null token returns before any request is made or storage is touched.
        if (token == null) {
            return;
        }

        Device device;
        // Reuses the stored device when one exists. Otherwise a new Device is sent with both id
        // lists set to null.
        if (DeviceStorage.hasDevice(context)) {
            device = DeviceStorage.loadDevice(context);
        } else {
            device = new Device();
            device.setPublicationIds(null);
            device.setDownloadPublicationIds(null);
        }

        DeviceApi api = RestClient.createService(DeviceApi.class);
        b_2<Device> call = api.updateDeviceSettings(token, new ApiWrapper(device));

        // Android forbids blocking network calls on the main thread, so there the callback form is
        // used. Any other thread runs execute() and waits for the response.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Use the asynchronous version
            call.D(new d_2<Device>() {
                @Override
                public void D(b_2<Device> call, Throwable t) {

                }

                @Override
                public void J(b_2<Device> call, d0_2<Device> response) {
                    if (response.e()) {
                        Log.d("RegisterPushToken", "Token updated in main thread");
                        DeviceStorage.saveDevice(context, response.a());
                    }
                }
            });
        } else {
            // Use the synchronous version
            try {
                // An IOException leaves the stored device unchanged. So does a response that fails
                // the check.
                d0_2<Device> response = call.execute();
                if (response.e()) {
                    DeviceStorage.saveDevice(context, response.a());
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
        FirebaseMessaging.l().o().g(this::uploadToken);
    }
}
