/*
 * Background job for one agent load. It posts the agent id, SDK id, a fresh request id and the
 * current user id to the load endpoint. With openWeb set, it then opens the returned url in the
 * SDK's web activity. Both outcomes go through LoadAgentCallback, so the loading flag is released
 * on both paths.
 */
package com.getui.ai.setup;

import com.getui.ai.Callback;
import com.getui.ai.chat.GTAgentWebActivity;
import com.getui.ai.net.AiHttpClient;
import com.getui.ai.util.AiLogger;
import com.getui.gtc.base.http.MediaType;
import com.getui.gtc.base.http.Request;
import com.getui.gtc.base.http.RequestBody;
import com.getui.gtc.base.http.crypt.PtRASCryptoInterceptor;

import java.util.UUID;

import org.json.JSONObject;

final class LoadAgentTask implements Runnable {
  final String
    agentId;
  final boolean openWeb;
  final Callback<String> callback;

  LoadAgentTask(
    String agentId,
    boolean openWeb,
    Callback<String> callback
  ) {
    this.agentId = agentId;
    this.openWeb = openWeb;
    this.callback = callback;
  }

  @Override
  public final void run() {
    AiLogger.LoggerHolder.getInstance().logger.d("loadAgentUrl start");

    // Routing results through this wrapper rather than the user's callback is what clears
    // AgentController.loadingAgent.
    Callback<String> callback = new LoadAgentCallback(this);
    JSONObject responseData;
    try {
      JSONObject object = new JSONObject();
      object.put("agentId", agentId);
      object.put("gtcId", SdkBootstrap.oneId);
      object.put("requestId", UUID.randomUUID().toString().replace("-", ""));
      // The user id is read when the task runs, so a user change made after loadAgent was accepted
      // is what gets sent.
      object.put("uid", AgentController.userId != null ? AgentController.userId : "");
      String data = object.toString();

      Request request = new Request.Builder()
        .url(String.format("%s/agent/%s/load", ServerUrl.getBaseUrl(), SdkBootstrap.appId))
        .method("POST")
        .body(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data))
        .cryptInterceptor(new PtRASCryptoInterceptor(SdkBootstrap.keyId, SdkBootstrap.publicKey))
        .tag("loadAgent aisdk")
        .build();

      // The cast assumes the client returns a JSONObject. With openWeb set, a response without
      // "url" throws, which is reported as a failure.
      responseData = (JSONObject) AiHttpClient.execute(request);
      // open in webview
      if (openWeb) {
        String url = responseData.getString("url");
        GTAgentWebActivity.open(SdkBootstrap.getContext(),
          "\u667a\u80fd\u4f53",
          url);
      }
    } catch (Throwable e) {
      AiLogger.logError("loadAgent", e);
      callback.onFailure(e);
      return;
    }
    // Success delivers the whole response serialized as JSON text, whether or not a page was
    // opened.
    callback.onResponse(responseData.toString());
  }
}
