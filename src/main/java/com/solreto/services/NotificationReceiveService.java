/*
 * Turns incoming push data messages into notifications, picking the target screen from the "type"
 * field and the id from "item_id". A "new_magazine" message can also schedule
 * AutomaticDownloadJobService. That job receives the whole message map as its "PUSH" extra. Token
 * refresh comes from RefreshPushTokenService.
 */
package com.solreto.services;

import android.content.Intent;
import android.os.Bundle;

import com.solreto.ui.MainActivity;
import com.solreto.ui.NewsDetailsActivity;
import com.solreto.ui.NewsDetailsWebActivity;
import com.solreto.ui.PrepareMagazineActivity;
import com.solreto.ui.WebViewActivity;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Objects;

import java.util.HashMap;

import app.core.NotificationHelper;
import app.core.PreferenceStore;

public class NotificationReceiveService extends RefreshPushTokenService {

  /**
   * Set in onMessageReceived before scheduleAutomaticDownload reads it.
   */
  private HashMap messageData;

  private void scheduleAutomaticDownload(final int id)
  {
    try {

      final Bundle bundle = new Bundle();
      // The job service reads "item_id" back out of this map.
      bundle.putSerializable("PUSH", messageData);

      FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));

      // mustSchedule throws when scheduling fails; the catch keeps that from ending message
      // handling.
      dispatcher.mustSchedule(AutomaticDownloadJobService.buildJob(dispatcher, id, PreferenceStore.getDataConnectionType(this), bundle));

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onMessageReceived(final RemoteMessage message)
  {
    super.onMessageReceived(message);

    // Messages without a type produce no notification.
    if (message.getData().get("type") == null) {
      return;
    }

    messageData = new HashMap(message.getData());

    switch (Objects.requireNonNull((String) this.messageData.get("type"))) {

      case "new_magazine": {

        final int magazineId = Integer.parseInt(Objects.requireNonNull((String) this.messageData.get("item_id")));

        NotificationHelper.showPushNotification(this, this.messageData, PrepareMagazineActivity.newIntent(this, magazineId), true);

        // Only the exact string "true" schedules a download.
        if (Objects.equals(this.messageData.get("automatic_download"), "true")) {
          scheduleAutomaticDownload(magazineId);
        }

        break;
      }

      case "new_content": {

        final int articleId = Integer.parseInt(Objects.requireNonNull((String) this.messageData.get("item_id")));

        NotificationHelper.showPushNotification(this, this.messageData, NewsDetailsActivity.createIntentById(this, articleId), true);

        break;
      }

      case "new_post": {

        final int articleId = Integer.parseInt(Objects.requireNonNull((String) this.messageData.get("item_id")));

        Intent intent;

        if (this.messageData.containsKey("title")) {

          intent = NewsDetailsWebActivity.newIntentWithTitle(this, articleId, (String) this.messageData.get("title"));

        } else {

          intent = NewsDetailsWebActivity.newIntent(this, articleId);
        }

        NotificationHelper.showPushNotification(this, this.messageData, intent, true);

        break;
      }

      case "new_url": {

        String title = (String) this.messageData.get("title");
        String url   = (String) this.messageData.get("url");

        // A "new_url" message missing its title or url is dropped.
        if (title == null || url == null) return;

        Intent intent = WebViewActivity.buildIntent(
            this,
            title,
            url,
            false,
            true,
            0,
            0
        );

        NotificationHelper.showPushNotification(this, this.messageData, intent, true);

        break;
      }

      default: {

        // Any unknown type opens the main screen, with false as the last argument unlike the other
        // types.
        NotificationHelper.showPushNotification(this, this.messageData, MainActivity.createIntent(this), false);

        break;
      }
    }
  }
}
