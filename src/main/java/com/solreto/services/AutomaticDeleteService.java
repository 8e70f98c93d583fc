/*
 * Deletes downloaded magazines past their expiry, then removes orphaned magazine data. It runs on
 * the IntentService worker thread, or directly from AutomaticDownloadJobService after a download.
 * Two cutoffs are computed from the current time: one day ago, and the user's expiry setting in
 * days ago.
 */
package com.solreto.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.solreto.models.Download;

import java.util.ArrayList;
import java.util.Calendar;

import app.core.MagazineStorage;
import app.core.PreferenceStore;

public class AutomaticDeleteService extends IntentService {

  public AutomaticDeleteService()
  {
    super("AutomaticDeleteService");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    deleteOldDownloads(this);
  }

  public static void deleteOldDownloads(final Context context)
  {
    final ArrayList<Download> downloads        = MagazineStorage.loadAllDownloads(context);
    final int                 expiryDays       = PreferenceStore.getMagazineExpiry(context);
    final Calendar            subExpiryCal     = Calendar.getInstance();
    final Calendar            generalExpiryCal = Calendar.getInstance();

    // Downloads that have a product expire after one day; e.g. one downloaded two days ago is
    // deleted, one from twelve hours ago is kept.
    subExpiryCal.add(Calendar.DAY_OF_MONTH, -1);
    generalExpiryCal.add(Calendar.DAY_OF_MONTH, -expiryDays);

    for (Download download : downloads) {

      // An expiry setting of 0 turns off general expiry; with 7, a download from eight days ago
      // falls before the cutoff and is deleted.
      final boolean generalExpired = expiryDays != 0 && generalExpiryCal.getTime().after(download.getDownloadedAt());
      final boolean subExpired     = download.hasProduct() && subExpiryCal.getTime().after(download.getDownloadedAt());

      if (generalExpired || subExpired) {
        MagazineStorage.deleteMagazine(context, download.getId());
      }
    }

    MagazineStorage.deleteOrphanedMagazines(context);
  }
}
