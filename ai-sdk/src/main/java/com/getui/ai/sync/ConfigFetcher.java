/*
 * Fetches two register settings as JSON from "<server>/agent/<appId>/config" and stores them in
 * static fields that other classes read. SdkBootstrap.appId should be set first, because it forms
 * part of the path. Both values are parsed before either is stored, so a reply missing one key
 * changes neither.
 */
package com.getui.ai.sync;

import com.getui.ai.BuildConfig;
import com.getui.ai.net.AiHttpClient;
import com.getui.ai.setup.SdkBootstrap;
import com.getui.ai.util.AiLogger;
import com.getui.gtc.base.http.Request;

import org.json.JSONObject;

/**
 * Settings from the config service. A failed fetch keeps the values already held.
 */
public final class ConfigFetcher {
  /** Extra register attempts after a connect or timeout failure. */
  public static volatile int regCountLimit = 3;
  /** Delay in ms of the register after a day change; 0 or less registers at once. */
  private static volatile long nextDelay = 0;

  private ConfigFetcher() {
  }

  /** The system property ai.configServer, when set, replaces BuildConfig.CONFIG_SERVER. */
  public static void fetch() {
    try {
      String server = System.getProperty("ai.configServer", BuildConfig.CONFIG_SERVER);
      // AiHttpClient.execute returns the reply's data object, or throws AiException for a non-zero
      // code or a transport failure, as AiHttpClientTest shows.
      JSONObject data = AiHttpClient.execute(new Request.Builder()
        .url(String.format("%s/agent/%s/config", server, SdkBootstrap.appId))
        .method("GET")
        .tag("config aisdk")
        .build());
      // getInt and getLong throw JSONException when a key is missing or not numeric; the catch
      // below then keeps the old values.
      int limit = data.getInt("regCountLimit");
      long delay = data.getLong("nextDelay");
      regCountLimit = limit;
      nextDelay = delay;
      AiLogger.LoggerHolder.getInstance().logger.d("config regCountLimit: " + limit + ", nextDelay: " + delay);
    } catch (Throwable e) {
      AiLogger.logWarning("config fetch failed, keep regCountLimit: " + regCountLimit
        + ", nextDelay: " + nextDelay, e);
    }
  }

  public static long getNextDelay() {
    return nextDelay;
  }
}
