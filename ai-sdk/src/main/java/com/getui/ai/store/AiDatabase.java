/*
 * Opens the SDK's SQLite file "gt_ai.db" lazily and hands out one shared SettingTable over it. The
 * first getSettingTable call needs SdkBootstrap.init to have run, because the helper is built on
 * the context that init stores.
 */
package com.getui.ai.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.getui.ai.setup.SdkBootstrap;

/**
 * The SDK's SQLite database, opened on the SDK's context.
 */
public final class AiDatabase extends SQLiteOpenHelper {
  /**
   * Built on first use and cached for the process; RegisterTimerTaskTest clears it by reflection
   * to read the table back as a new process would.
   */
  private static SettingTable settingTable;

  private AiDatabase(Context context) {
    super(context, "gt_ai.db", null, 1);
  }

  public static synchronized SettingTable getSettingTable() {
    if (settingTable == null) {
      settingTable = new SettingTable(new AiDatabase(SdkBootstrap.getContext()));
    }
    return settingTable;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // Runs only when the file has no schema yet, the first time a database is opened.
    db.execSQL(SettingTable.CREATE);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }
}
