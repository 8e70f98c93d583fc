package com.solreto.services;

import com.google.firebase.messaging.FirebaseMessagingService;

public class RefreshPushTokenService extends FirebaseMessagingService {

  @Override
  public void onNewToken(String s)
  {
    super.onNewToken(s);

    // The received string is forwarded to registerToken with the application context.
    RegisterPushTokenService.registerToken(getApplicationContext(), s);
  }
}
