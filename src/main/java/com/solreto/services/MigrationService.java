/*
 * Deletes all stored magazines on the worker thread, then records the migration as done.
 */
package com.solreto.services;

import android.app.IntentService;
import android.content.Intent;

import app.core.MagazineStorage;
import app.core.PreferenceStore;

public class MigrationService extends IntentService {

  public MigrationService()
  {
    super("MigrationService");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    MagazineStorage.deleteAllMagazines(this);
    PreferenceStore.setMigrationDone(this);
  }
}
