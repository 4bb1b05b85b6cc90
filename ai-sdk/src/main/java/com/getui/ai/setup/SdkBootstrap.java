/*
 * Holds the SDK-wide state that init fills in and that other classes read straight from static
 * fields. init has to run before getContext returns anything but null, and before AiDatabase first
 * opens its table on that context. The app id is resolved before anything else; when it cannot be
 * found, init throws and neither keys nor oneId are set.
 */
package com.getui.ai.setup;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.getui.ai.AiException;
import com.getui.ai.BuildConfig;
import com.getui.ai.SdkSource;
import com.getui.gtc.dim.DimManager;

import java.util.UUID;

/**
 * Process-wide state that init fills: the application context, the app id, the crypt key and the
 * device's oneId, which register and load send as "gtcId".
 */
public final class SdkBootstrap {
  public static String appId;
  public static String oneId;
  public static String keyId;
  public static String publicKey;
  /**
   * Null until init runs.
   */
  private static Context appContext;

  private SdkBootstrap() {
  }

  /**
   * An app id given by AiManager.setAppid wins; else the host app's manifest meta-data AI_APPID.
   * The oneId is made on the first init and kept in SharedPreferences across launches.
   */
  public static synchronized void init(Context context) throws PackageManager.NameNotFoundException {
    // Keeps the application context rather than the caller's, so an Activity passed in is not held
    // for the life of the process.
    appContext = context.getApplicationContext();
    // TextUtils.isEmpty treats both null and "" as unset, so an empty setAppid also falls back to
    // the manifest.
    if (TextUtils.isEmpty(appId)) {
      ApplicationInfo info = appContext.getPackageManager().getApplicationInfo(
        appContext.getPackageName(), PackageManager.GET_META_DATA);
      Object metaAppId = info.metaData != null ? info.metaData.get("AI_APPID") : null;
      if (metaAppId != null) {
        // String.valueOf also turns a non-string meta-data value, such as a number, into text.
        appId = String.valueOf(metaAppId);
      }
    }
    if (TextUtils.isEmpty(appId)) {
      // appContext is already stored by this point, so getContext works even when init fails here.
      throw new AiException(AiException.APPID_NOT_FOUND, "AI_APPID not found in the manifest meta-data");
    }
    keyId = BuildConfig.PUBLIC_KEY_ID;
    publicKey = BuildConfig.PUBLIC_KEY;
    SharedPreferences preferences = appContext.getSharedPreferences("gt_ai_sdk", Context.MODE_PRIVATE);
    String id = preferences.getString("oneId", null);
    if (id == null) {
      // A random UUID without its four dashes, which gives 32 hex characters; commit writes
      // synchronously, so the id is on disk before init returns.
      id = UUID.randomUUID().toString().replace("-", "");
      preferences.edit().putString("oneId", id).commit();
    }
    oneId = id;
    DimManager.getInstance().setDimSource(SdkSource.INSTANCE);
  }

  public static Context getContext() {
    return appContext;
  }
}
