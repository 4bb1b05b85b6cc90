/*
 * Resolves the agent service's base URL again on every call, so a changed property takes effect on
 * the next request.
 */
package com.getui.ai.setup;

import com.getui.ai.BuildConfig;

public final class ServerUrl {

  private ServerUrl() {
  }

  /** The AI-agent service; the system property ai.apiServer, when set, points it elsewhere. */
  public static String getBaseUrl() {
    return System.getProperty("ai.apiServer", BuildConfig.API_SERVER);
  }
}
