/*
 * Passes every new push token to RegisterPushTokenService using the application context;
 * NotificationReceiveService extends this class.
 */
package com.solreto.services;

import com.google.firebase.messaging.FirebaseMessagingService;

public class RefreshPushTokenService extends FirebaseMessagingService {

  @Override
  public void onNewToken(String token)
  {
    super.onNewToken(token);

    RegisterPushTokenService.registerToken(getApplicationContext(), token);
  }
}
