/*
 * Stores named integer settings in the "setting" table, one row per name. The register time is
 * also cached in a volatile field. The constructor loads that field once, and saveRegisterTime
 * writes only the database row, leaving the field as it is.
 */
package com.getui.ai.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.getui.ai.util.AiLogger;

/**
 * Named settings; the register time is the one the SDK keeps.
 */
public final class SettingTable {
  /**
   * name is the primary key, so each setting has at most one row.
   */
  static final String CREATE = "CREATE TABLE setting (name TEXT PRIMARY KEY, value INTEGER NOT NULL)";
  private static final String REGISTER_TIME = "registerTime";

  private final SQLiteOpenHelper helper;
  /**
   * In-memory copy of the last register time, read from the database when the table is opened. 0
   * when none was saved.
   */
  public volatile long registerTime;

  SettingTable(SQLiteOpenHelper helper) {
    this.helper = helper;
    // Opening the database here may run AiDatabase.onCreate, which creates the table on first use;
    // any failure is logged and leaves registerTime at 0.
    try (Cursor cursor = helper.getReadableDatabase().query("setting", new String[] {"value"},
      "name = ?", new String[] {REGISTER_TIME}, null, null, null)) {
      // When no row exists yet, the field keeps its default of 0.
      if (cursor.moveToFirst()) {
        registerTime = cursor.getLong(0);
      }
    } catch (Throwable e) {
      AiLogger.logWarning("read registerTime", e);
    }
  }

  /**
   * Writes the register time; true when the write succeeded.
   */
  public boolean saveRegisterTime(long registerTime) {
    try {
      ContentValues values = new ContentValues();
      values.put("name", REGISTER_TIME);
      values.put("value", registerTime);
      // CONFLICT_REPLACE overwrites an existing registerTime row instead of failing on the primary
      // key; insertWithOnConflict returns -1 on error, which gives false.
      return helper.getWritableDatabase().insertWithOnConflict("setting", null, values,
        SQLiteDatabase.CONFLICT_REPLACE) != -1;
    } catch (Throwable e) {
      AiLogger.logWarning("save registerTime", e);
      return false;
    }
  }
}
