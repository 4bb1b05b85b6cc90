package com.getui.ai;

import android.content.Context;
import android.text.TextUtils;

import com.getui.ai.agent.AgentLoader;
import com.getui.ai.agent.SdkEnvironment;
import com.getui.ai.util.Logger;

/**
 * Eagerly created singleton that forwards to AgentLoader.
 */
public class AiManager {

    private static final AiManager INSTANCE = new AiManager();

    private AiManager() {

    }

    public static AiManager getInstance() {
        return INSTANCE;
    }

    public void initialize(
        Context context,
        Callback<String> callback
        ) {
        // A null callback is logged and ignored, since every init outcome is reported only through
        // the callback.
        if (callback == null) {
            Logger.LoggerHolder.instance().printer.w("initialize callback == null");
            return;
        }
        AgentLoader.init(context, callback);
    }

    public void loadAgent(
        String agentId,
        boolean openWeb,
        Callback<String> callback
    ) {
        if (callback == null) {
            Logger.LoggerHolder.instance().printer.w("loadAgentUrl callback == null");
            return;
        }
        AgentLoader.loadAgent(agentId, openWeb, callback);
    }

    public String getVersion() {
        return BuildConfig.VERSION_NAME;
    }

    /**
     * 设置appId
     * @param appId appId
     */
    @Deprecated
    public void setAppid(String appId) {
        // Only a non-empty appId is stored, and only while none is set yet, so the first value
        // wins.
        if (!TextUtils.isEmpty(appId) && TextUtils.isEmpty(SdkEnvironment.appId)) {
            SdkEnvironment.appId = appId;
            Logger.LoggerHolder.instance().printer.w("app setAppid:" + appId);
        }
    }
}
