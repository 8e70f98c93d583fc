/*
 * Reacts to geofence events by showing coupon notifications. This only happens when the user is
 * logged in and has coupon notifications enabled. On an enter transition, it drops expired fences
 * and marks each triggering fence that is not yet registered. It starts one CouponLookupTask per
 * marked fence. Each task fetches the coupon from the REST API off the main thread and posts a
 * notification that opens its web page. The broadcast's PendingResult goes only to the last task,
 * which finishes it.
 */
package com.solreto.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.solreto.models.Coupon;
import com.solreto.network.CouponApi;
import com.solreto.network.RestClient;
import com.solreto.ui.WebViewActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.vocediferrara.R;

import java.util.HashMap;
import java.util.List;

import retrofit2.Response;

import app.core.AuthSession;
import app.core.GeofenceManager;
import app.core.NotificationHelper;
import app.core.PreferenceStore;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent)
  {
    GeofencingEvent event = GeofencingEvent.fromIntent(intent);

    if (!event.hasError()) {

      if (AuthSession.isLoggedIn(context) && PreferenceStore.isCouponsNotificationsEnabled(context)) {

        // Only an enter transition is handled. Any other value is only logged.
        if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER) {

          GeofenceManager.removeExpired(context);

          final List<Geofence> geofences = event.getTriggeringGeofences();
          // goAsync lets the broadcast stay alive past onReceive until the last lookup task calls
          // finish (the tasks run one after another); a broadcast is finished only once.
          final PendingResult result = goAsync();
          Geofence last = null;

          for (Geofence fence : geofences) {

            // Marking before the lookup means a fence is not looked up again on a later entry,
            // even if this lookup fails.
            if (GeofenceManager.isNotRegistered(context, fence.getRequestId())) {

              GeofenceManager.markRegistered(context, fence.getRequestId());

              // Each fence is started one step late, so only the final one gets the PendingResult;
              // with new fences A, B and C, A and B get null and C finishes the broadcast.
              if (last != null) {
                startCouponLookup(context, null, last);
              }
              last = fence;
            }
          }

          if (last != null) {
            startCouponLookup(context, result, last);
          } else {
            // No new fence means no task will run, so the broadcast is finished here.
            result.finish();
          }

        } else {
          Log.e("GEOFENCE", "error");
        }
      }
    }
  }

  private void startCouponLookup(final Context context, final PendingResult result, final Geofence geofence)
  {
    new CouponLookupTask(result, context, geofence.getRequestId()).execute();
  }

  private static class CouponLookupTask extends AsyncTask<String, Void, Boolean> {

    private final PendingResult pendingResult;
    private final String        requestId;
    /**
     * Cleared in onPostExecute.
     */
    private       Context       context;

    private CouponLookupTask(PendingResult pendingResult, Context context, String requestId)
    {
      this.pendingResult = pendingResult;
      this.context = context;
      this.requestId = requestId;
    }

    // The argument has the form "couponId/locationId"
    private boolean lookupCoupon(final String requestId)
    {
      try {

        // "12/7" gives coupon 12 and location 7; a malformed id throws, is caught below, and
        // yields false.
        int couponIdInt    = Integer.parseInt(requestId.split("/")[0]);
        int locationIdInt  = Integer.parseInt(requestId.split("/")[1]);

        // A blocking call, which is why lookupCoupon runs only from doInBackground.
        final Response<Coupon> response = RestClient.createService(CouponApi.class).getCoupon(couponIdInt).execute();

        if (response.isSuccessful()) {

          Coupon coupon = response.body();

          HashMap data = new HashMap();

          data.put("title", context.getString(R.string.coupon_nearby, coupon.getTitle()));
          data.put("message", coupon.getDescription());
          data.put("image_url", coupon.getSmallUrl());
          data.put("item_id", String.valueOf(coupon.getId()));

          String url = coupon.getWebUrl(context);
          url = AuthSession.buildUrl(context, url);
          // The location id is appended after AuthSession.buildUrl has built the address.
          url = Uri.parse(url).buildUpon().appendQueryParameter("location_id", String.valueOf(locationIdInt)).build().toString();

          Intent intent = WebViewActivity.buildIntent(
              context,
              coupon.getTitle(),
              url,
              false,
              false,
              0,
              1
          );

          NotificationHelper.showPushNotification(context, data, intent, true);

          return true;
        }

      } catch (Exception ex) {
        ex.printStackTrace();
      }

      return false;
    }

    @Override
    protected Boolean doInBackground(String... params)
    {
      return lookupCoupon(requestId);
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
      super.onPostExecute(success);

      this.context = null;

      // Only the task given the PendingResult ends the broadcast.
      if (pendingResult != null) {
        pendingResult.finish();
      }
    }
  }
}
