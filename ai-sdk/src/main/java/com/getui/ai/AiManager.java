/*
 * Public singleton entry point. It drops any call made without a callback, logging a warning
 * instead. Otherwise it hands initialization and agent loading straight to AgentController, which
 * refuses loadAgent until an init has succeeded.
 */
package com.getui.ai;

import android.content.Context;
import android.text.TextUtils;

import com.getui.ai.setup.AgentController;
import com.getui.ai.setup.SdkBootstrap;
import com.getui.ai.util.AiLogger;

public class AiManager {
  private static final AiManager
    INSTANCE = new AiManager();

  private AiManager() {
  }

  public static AiManager getInstance() {
    return INSTANCE;
  }

  /**
   * Initializes with a null user id. AgentController compares ids with null equal to null, so a
   * later init with a real id takes its user-change path.
   */
  public void initialize(final Context context, Callback<String> callback) {
    initialize(context, null, callback);
  }

  public void initialize(
    final Context context,
    final String userId,
    Callback<String> callback
  ) {
    if (callback == null) {
      AiLogger.LoggerHolder.getInstance().logger.w("initialize callback == null");
      return;
    }
    AgentController.init(context, userId, callback);
  }

  public void loadAgent(
    String agentId,
    boolean openWeb,
    Callback<String> callback
  ) {
    if (callback == null) {
      AiLogger.LoggerHolder.getInstance().logger.w(
        "loadAgentUrl callback == null");
      return;
    }

    AgentController.loadAgent(agentId, openWeb, callback);
  }

  public String getVersion() {
    return BuildConfig.VERSION_NAME;
  }

  // 多次调用忽略除第一次外的其余值
  @Deprecated
  public void setAppid(String appid) {
    // The check reads SdkBootstrap.appId, so an app id already stored there by any other path also
    // makes this call return without change; an empty argument is ignored as well.
    if (TextUtils.isEmpty(appid) || !TextUtils.isEmpty(SdkBootstrap.appId)) {
      return;
    }
    SdkBootstrap.appId = appid;
    AiLogger.LoggerHolder.getInstance().logger.w(
      "app setAppid:" + appid);
  }
}
