/*
 * Runs requests through one shared client and unwraps a JSON envelope of the form {code, msg,
 * data}. A code of 0 returns data, and any other code throws an AiException carrying that code and
 * msg. Every other failure is also turned into an AiException. If a body was read, the exception
 * carries the HTTP status and the raw body. If not, the failure is classified as cancel, timeout,
 * connect error or no network, based on the exception message, its type and the current
 * connectivity.
 */
package com.getui.ai.net;

import androidx.annotation.NonNull;

import com.getui.ai.AiException;
import com.getui.ai.setup.SdkBootstrap;
import com.getui.ai.util.AiLogger;
import com.getui.ai.util.NetworkStates;
import com.getui.gtc.base.http.GtHttpClient;
import com.getui.gtc.base.http.LoggerInterceptor;
import com.getui.gtc.base.http.MediaType;
import com.getui.gtc.base.http.Request;
import com.getui.gtc.base.http.Response;
import com.getui.gtc.base.util.NetworkUtil;

import java.net.SocketTimeoutException;

import org.json.JSONObject;

public final class AiHttpClient {
    
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Interceptors run in the order added: logging first, then a connectivity gate. When offline,
     * the gate throws IllegalStateException before any network call. execute() catches it with
     * body still null, and the exception usually ends up as ERROR_NETWORK.
     */
    public static final GtHttpClient HTTP_CLIENT = new GtHttpClient.Builder()
            .addInterceptor(new LoggerInterceptor(AiLogger.LoggerHolder.getInstance().logger))
            .addInterceptor(chain -> {
                if (NetworkUtil.isNetWorkAvailable(SdkBootstrap.getContext())) {
                    return chain.proceed(chain.request());
                }
                throw new IllegalStateException("network is not available");
            }).build();

    /**
     * T is an unchecked cast of the "data" value. It can be JSONObject, JSONArray, String, a
     * Number, Boolean or JSONObject.NULL, and it is null when the key is absent. If T is chosen
     * wrongly, the ClassCastException surfaces in the caller.
     */
    public static <T> T execute(@NonNull Request request) throws Exception {
        int code = 0;
        String body = null;
        try {
            Response response = HTTP_CLIENT.newCall(request).execute();
            code = response.code();
            // Once the body is set, any later failure is reported with the HTTP status and the raw
            // body. For example, a 502 HTML page gives AiException(502, html) with the
            // JSONException as cause. The same happens when the "code" key is missing.
            body = response.body().string();
            JSONObject json = new JSONObject(body);
            int bizCode = json.getInt("code");
            if(bizCode != 0) {
                String bizMsg = json.getString("msg");
                throw new AiException(bizCode, bizMsg);
            }
            return (T) json.opt("data");
        } catch (Exception e) {
            if (e instanceof AiException) {
                throw e;
            }

            if (body != null) {
                throw new AiException(code, body, e);
            }

            // A failure with no body is first matched by its exact message to a cancelled request
            // or a closed socket.
            String errMsg = e.getMessage();
            // Messages of a request that was cancelled or whose socket was closed
        if ("Canceled".equals(errMsg)
                || "stream was reset: CANCEL".equals(errMsg)
                || "Socket closed".equals(errMsg)
                || "Socket is closed".equals(errMsg)) {

            throw new AiException(AiException.CANCEL, "请求取消", e);

        } else if (e instanceof SocketTimeoutException) {
            throw new AiException(AiException.SOCKET_TIMEOUT, "网络连接超时", e);
        } else {

            if (NetworkStates.isNetworkAvailable(SdkBootstrap.getContext())) {
                throw new AiException(AiException.CONNECT_ERROR, "连接异常，请稍后再试", e);
            } else {
                throw new AiException(AiException.ERROR_NETWORK, "网络异常，请检查网络", e);
            }
        }
        }
    }

}
