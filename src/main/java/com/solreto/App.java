package com.solreto;

import com.solreto.network.RestClient;

import base.BaseApplication;

/**
 * Application entry point; it sets up the shared REST client once per process.
 */
public class App extends BaseApplication {

    @Override
    public void onCreate() {
        // Base application setup runs first, before the REST client is initialized.
        super.onCreate();

        // Initialize our static REST client instance
        RestClient.init(this);
    }
}
