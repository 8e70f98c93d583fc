/*
 * Runs a one-off download job scheduled from a push message. onStartJob reads the "PUSH" map from
 * the extras, stores it with the job parameters, and starts a DownloadTask with this service as
 * listener, unless the magazine is already saved. onFinished then reads the same fields. On
 * success it records the download, tracks analytics for magazines without a product, prunes old
 * downloads and ends the job. On failure it deletes the partial files and asks for a reschedule.
 */
package com.solreto.services;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import analytics.AnalyticsFactory;

import com.solreto.models.Magazine;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

import java.util.Objects;

import java.io.FileNotFoundException;
import java.util.HashMap;

import app.core.MagazineStorage;

public class AutomaticDownloadJobService extends JobService implements DownloadTask.DownloadListener {

  private JobParameters jobParams;
  private HashMap       pushData;
  private DownloadTask  downloadTask;

  private void startDownload(final int id)
  {
    final Magazine magazine = new Magazine(id);

    downloadTask = new DownloadTask(this, MagazineStorage.magazineDirPath(this, id));
    // Runs asynchronously; the result comes back through onFinished.
    downloadTask.execute(new HashMap[]{MagazineStorage.buildFileUrls(this, magazine)});
  }

  public static Job buildJob(FirebaseJobDispatcher dispatcher, final int id, final int connectivity, final Bundle data)
  {
    // One tag per magazine, and setReplaceCurrent(false) keeps an already scheduled job for the
    // same magazine. The job may start within 0 to 300 seconds once the connectivity constraints
    // are met.
    return dispatcher.newJobBuilder()
        .setService(AutomaticDownloadJobService.class)
        .setTag("magazine-" + id)
        .setRecurring(false)
        .setLifetime(Lifetime.UNTIL_NEXT_BOOT)
        .setTrigger(Trigger.executionWindow(0, 300))
        .setReplaceCurrent(false)
        .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
        .setExtras(data)
        .setConstraints(connectivity)
        .build();
  }

  @Override
  public void onProgress(final String name, final Integer progress)
  {

  }

  @Override
  public void onFinished(final Boolean success)
  {
    // pushData was stored by onStartJob, so this callback depends on that call having run first.
    final int id = Integer.parseInt(Objects.requireNonNull(((String) pushData.get("item_id"))));

    if (success) {

      try {

        final Magazine magazine = MagazineStorage.loadMagazine(this, id);

        MagazineStorage.saveDownload(this, MagazineStorage.toDownload(magazine));

        if (!magazine.hasProduct()) {
          AnalyticsFactory.create(this).trackMagazineDownload(magazine);
        }

        AutomaticDeleteService.deleteOldDownloads(this);

        // false tells the dispatcher the work succeeded and needs no retry.
        jobFinished(jobParams, false);

        return;

      } catch (FileNotFoundException e) {

        e.printStackTrace();

        // A missing magazine file after download falls through to a rescheduled job.
        MagazineStorage.deleteMagazine(this, id);
      }

    } else {

      MagazineStorage.deleteMagazine(this, id);

      AutomaticDeleteService.deleteOldDownloads(this);
    }

    // true asks the dispatcher to retry under the exponential back-off set in buildJob.
    jobFinished(jobParams, true);
  }

  @Override
  public boolean onStartJob(JobParameters jobParams)
  {
    this.jobParams = jobParams;

    Log.d("AutomaticDownloadJob", "onStartJob");

    if (jobParams.getExtras() != null && jobParams.getExtras().containsKey("PUSH")) {

      pushData = (HashMap) jobParams.getExtras().getSerializable("PUSH");

      final int id = Integer.parseInt(Objects.requireNonNull(((String) pushData.get("item_id"))));

      if (MagazineStorage.loadDownload(this, id) == null) {

        Log.d("AutomaticDownloadJob", "No download present");

        startDownload(id);

      } else {

        Log.d("AutomaticDownloadJob", "Already downloaded");

        // Nothing to download: the job is done.
        jobFinished(jobParams, false);
      }

      // true keeps the job open until jobFinished is called, which may already have happened in
      // the branch above.
      return true;
    }

    // Jobs without a "PUSH" extra have no work and finish at once.
    return false;
  }

  @Override
  public boolean onStopJob(JobParameters params)
  {
    if (downloadTask != null) {
      downloadTask.cancel(true);
    }

    // A stopped job cancels its download and is not rescheduled.
    return false;
  }
}
