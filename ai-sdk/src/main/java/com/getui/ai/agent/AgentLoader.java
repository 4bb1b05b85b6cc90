/*
 * Initializes the SDK once, registers the device with the server, and then loads agents on
 * request. init moves initState from 0 to 1 on the caller's thread. It then runs the rest on
 * AiHandler's executor: bootstrap, config fetch, scheduling of the periodic register task, and a
 * register POST. Only connection or timeout failures are retried, and the retry count comes from
 * ConfigFetcher.regCountLimit. A successful register fires the callback held in
 * pendingInitCallback, which sets state 2; any other error sets state 3. loadAgent works only in
 * state 2 and allows one load at a time, at least a second apart. isDifferentDay compares a stored
 * timestamp with today's calendar day.
 */
package com.getui.ai.agent;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import com.getui.ai.AiException;
import com.getui.ai.BuildConfig;
import com.getui.ai.Callback;
import com.getui.ai.chat.GTAgentWebActivity;
import com.getui.ai.net.AiHttpClient;
import com.getui.ai.setup.NetRestartReceiver;
import com.getui.ai.setup.RegisterTimerTask;
import com.getui.ai.setup.SdkBootstrap;
import com.getui.ai.setup.ServerUrl;
import com.getui.ai.store.AiDatabase;
import com.getui.ai.store.SettingTable;
import com.getui.ai.sync.ConfigFetcher;
import com.getui.ai.util.AiHandler;
import com.getui.ai.util.AiLogger;
import com.getui.ai.util.NetworkReceiver;
import com.getui.ai.util.NetworkStates;
import com.getui.gtc.base.http.MediaType;
import com.getui.gtc.base.http.Request;
import com.getui.gtc.base.http.RequestBody;
import com.getui.gtc.base.http.crypt.PtRASCryptoInterceptor;
import com.getui.gtc.base.util.CommonUtil;
import com.getui.gtc.dim.Caller;
import com.getui.gtc.dim.DimManager;
import com.getui.gtc.dim.DimRequest;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public final class AgentLoader {

    // 初始化状态: 0 未初始化, 1 初始化中, 2 成功, 3 失败
    static final AtomicInteger initState = new AtomicInteger(0);
    /**
     * Holds the success callback from just before registration until a register succeeds.
     * getAndSet(null) here and set(null) in its onResponse mean it fires at most once through this
     * class.
     */
    static final AtomicReference<Callback<String>> pendingInitCallback = new AtomicReference<>();

    // 上次加载智能体时间
    static long lastLoadTime = 0L;
    /**
     * True from the moment a load is accepted until resultCallback reports either outcome.
     */
    static final AtomicBoolean loadInProgress = new AtomicBoolean(false);

    /**
     * Single-thread scheduler that runs RegisterTimerTask. Its threads are named AISDK-Schedule-1,
     * -2 and so on, and throwables that reach the thread's handler are logged.
     */
    static final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
        private final AtomicInteger threadCounter = new AtomicInteger(1);
        @Override
        public final Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            thread.setName("AISDK-Schedule-".concat(String.valueOf(threadCounter.getAndIncrement())));
            thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public final void uncaughtException(Thread t, Throwable e) {
                    AiLogger.logError("caught an exception from ".concat(t.getName()), e);
                }
            });
            AiLogger.LoggerHolder.getInstance().logger.d(thread.getName() + " created");
            return thread;
        }
    });

    /**
     * Requires a non-null callback, which is used without a check. A null context fails before the
     * state changes, so a later call can still initialize. Both precondition failures are reported
     * synchronously on the caller's thread.
     */
    public static void init(Context context, Callback<String> callback) {
        AiLogger.LoggerHolder.getInstance().logger.d("initState: " + initState);
        try {
            if (context == null) {
                throw AiException.parameter("context==null");
            }
            // The atomic compare lets exactly one caller proceed, even when several threads call
            // init at once.
            if (!initState.compareAndSet(0, 1)) {
                throw new AiException(AiException.SDK_INIT_REPEAT, "aisdk init method has already been invoked");
            }

        } catch (Throwable error) {
            AiLogger.LoggerHolder.getInstance().logger.e(error);
            callback.onFailure(error);
            return;
        }
        // Bootstrap and network work run on the executor, so callback results arrive on that
        // thread rather than the caller's.
        AiHandler.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkBootstrap.init(context);
                    ConfigFetcher.fetch();
                    // onFailure only logs, because init failures bypass this callback and go
                    // straight to the caller's callback in the outer catch.
                    Callback<String> initCallback = new Callback<String>() {
                        @Override
                        public void onResponse(String response) {
                            AiLogger.LoggerHolder.getInstance().logger.d("aisdk init success，gtcid: " + SdkBootstrap.oneId);
                            initState.set(2);
                            pendingInitCallback.set(null);
                            callback.onResponse(response);
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            AiLogger.LoggerHolder.getInstance().logger.e("aisdk init shoud not call onFailed");
                        }
                    };
                    pendingInitCallback.set(initCallback);
                    // Scheduled before the first register attempt, so the 360-second periodic task
                    // stays in place even when this initial registration throws.
                    scheduler.scheduleAtFixedRate(new RegisterTimerTask(), 360, 360, TimeUnit.SECONDS);
                    // Each failed retryable attempt decrements this counter, and attempts repeat
                    // with no delay between them. With a limit of 3, the counter goes 3→2→1→0 over
                    // three failures, and the fourth failure throws, so there are at most four
                    // attempts.
                    int registerRetryCount = ConfigFetcher.regCountLimit;
                    try {
                        do {
                            try {
                                AiLogger.LoggerHolder.getInstance().logger.d("register count remain: ".concat(String.valueOf(registerRetryCount)));
                                JSONObject requestData = new JSONObject();
                                JSONObject data = new JSONObject();
                                PackageInfo packageInfoForSelf = CommonUtil.getPackageInfoForSelf(SdkBootstrap.getContext());
                                // A random UUID with its hyphens removed gives a 32-character hex
                                // id.
                                data.put("requestId", UUID.randomUUID().toString().replace("-", ""));
                                data.put("reportTime", System.currentTimeMillis());
                                data.put("os", "android");
                                data.put("appType", "app");
                                data.put("appVersionCode", packageInfoForSelf.versionCode);
                                data.put("appVersionName", packageInfoForSelf.versionName);
                                data.put("sdkVersionName", BuildConfig.VERSION_NAME);
                                data.put("systemVersion", Build.VERSION.RELEASE);
                                data.put("systemRelease", Build.VERSION.SDK_INT);
                                data.put("packageName", packageInfoForSelf.packageName);
                                data.put("model", Build.MODEL);
                                data.put("brand", Build.BRAND);
                                data.put("manufacture", Build.MANUFACTURER);
                                data.put("appId", SdkBootstrap.appId);
                                data.put("gtcId", SdkBootstrap.oneId);
                                // Reports 0 on Wi-Fi and 1 for any other result of isWifi.
                                data.put("netType", NetworkStates.isWifi(SdkBootstrap.getContext()) ? 0 : 1);
                                DimRequest oaidRequest = new DimRequest.Builder().key("dim-2-1-5-1").caller(Caller.ONEID).build();
                                Object obj = DimManager.getInstance().get(oaidRequest);
                                // Sends an empty string when DimManager returns null for the key.
                                data.put("oaid", obj != null ? String.valueOf(obj) : "");
                                requestData.put("data", data);
                                // The path embeds the base URL and appId, and the interceptor
                                // encrypts the body with the bootstrap key id and public key.
                                Request registerRequest = new Request.Builder()
                                        .url(String.format("%s/agent/%s/register", ServerUrl.getBaseUrl(), SdkBootstrap.appId))
                                        .method("POST")
                                        .body(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestData.toString()))
                                        .cryptInterceptor(new PtRASCryptoInterceptor(SdkBootstrap.keyId, SdkBootstrap.publicKey))
                                        .tag("register aisdk")
                                        .build();
                                // The response value is not used; a failed request throws into the
                                // catch below.
                                AiHttpClient.execute(registerRequest);
                                AiLogger.LoggerHolder.getInstance().logger.d("aisdk register success");
                                SettingTable registerStore = AiDatabase.getSettingTable();
                                long currentTimeMillis = System.currentTimeMillis();
                                AiLogger.LoggerHolder.getInstance().logger.d("save registerTime: ".concat(String.valueOf(currentTimeMillis)));
                                // registerTime is overwritten only when the store's saveRegisterTime
                                // accepts the new time.
                                if (registerStore.saveRegisterTime(currentTimeMillis)) {
                                    registerStore.registerTime = currentTimeMillis;
                                }
                                // Taking and clearing the callback together means a success
                                // completes init only once. That callback sets state 2 and passes
                                // "sdk init success" to the caller.
                                Callback<String> callback = pendingInitCallback.getAndSet(null);
                                if (callback != null) {
                                    callback.onResponse("sdk init success");
                                    return;
                                }
                                return;
                            } catch (Exception e) {
                                // 仅连接失败或超时时重试
                                Throwable cause = e instanceof AiException ? e.getCause() : e;
                                // Any other error, or a retryable one after the counter reaches 0,
                                // is rethrown. It passes through the finally block into the outer
                                // catch, which sets state 3.
                                if (!(cause instanceof ConnectException) && !(cause instanceof SocketTimeoutException) || registerRetryCount <= 0) {
                                    throw e;
                                }
                                --registerRetryCount;
                            }
                        } while (true);
                    } finally {
                        // Runs after a successful return and after a thrown failure alike, so the
                        // connectivity receiver is registered in both cases.
                        NetworkReceiver connectivityReceiver = new NetRestartReceiver(SdkBootstrap.getContext());
                        IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                        connectivityReceiver.appContext.registerReceiver(connectivityReceiver, intentFilter);
                    }
                } catch (Throwable error) {
                    // Catches failures from bootstrap, config fetch and registration alike, and
                    // marks init as failed (state 3).
                    AiLogger.logError("aisdk init failed", error);
                    initState.set(3);
                    callback.onFailure(error);
                }
            }
        });
    }

    /**
     * True only after a register request has succeeded and fired the pending callback.
     */
    public static boolean isInitialized() {
        return initState.get() == 2;
    }

    /**
     * Checks run in order: initialized, non-empty id, throttle, then a free slot. Each rejection
     * goes to callback synchronously on the caller's thread, and only an accepted call does
     * network work.
     */
    public static void loadAgent(String agentId, boolean openWeb, Callback<String> callback) {
        if (!isInitialized()) {
            AiLogger.LoggerHolder.getInstance().logger.w("loadAgent check sdk init failed");
            // 初始化异常
            callback.onFailure(AiException.sdkFailure());
            return;
        }

        if (TextUtils.isEmpty(agentId)) {
            AiLogger.LoggerHolder.getInstance().logger.w("loadAgent agentId=" + agentId + " is invalid");
            callback.onFailure(new AiException(AiException.LOAD_AGENT_ID_INVALID, "agentId is invalid"));
            return;
        }

        // For example, with lastLoadTime at 10000 a call at 10800 gives 800 and is rejected, while
        // a call at 11001 gives 1001 and passes. A gap of exactly 1000 is rejected. This check
        // comes before the in-progress check, so a quick second call gets the frequency error
        // first.
        if (System.currentTimeMillis() - lastLoadTime <= 1000) {
            AiLogger.LoggerHolder.getInstance().logger.w("loadAgent too frequent, the time interval needs to be greater than 1 seconds");
            callback.onFailure(new AiException(AiException.LOAD_AGENT_FREQUENCY_LIMITED, "loadAgent too frequent, the time interval needs to be greater than 1 seconds"));
            return;
        }

        if (loadInProgress.compareAndSet(false, true)) {

            // Updated only for accepted calls, so rejected calls do not extend the throttle
            // window.
            lastLoadTime = System.currentTimeMillis();
            AiHandler.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    AiLogger.LoggerHolder.getInstance().logger.d("loadAgentUrl start");
                    // The flag is cleared before the caller's callback runs, so that callback can
                    // start another load, subject to the throttle.
                    Callback<String> resultCallback = new Callback<String>() {
                        @Override
                        public void onResponse(String response) {
                            loadInProgress.set(false);
                            callback.onResponse(response);
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            loadInProgress.set(false);
                            callback.onFailure(error);
                        }
                    };
                    JSONObject responseJson;
                    try {
                        JSONObject json = new JSONObject();
                        json.put("agentId", agentId);
                        json.put("gtcId", SdkBootstrap.oneId);
                        // requestId
                        json.put("requestId", UUID.randomUUID().toString().replace("-", ""));
                        String jsonData = json.toString();
                        Request loadRequest = new Request.Builder()
                            .url(String.format("%s/agent/%s/load", ServerUrl.getBaseUrl(), SdkBootstrap.appId))
                            .method("POST")
                            .body(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonData))
                            .cryptInterceptor(new PtRASCryptoInterceptor(SdkBootstrap.keyId, SdkBootstrap.publicKey))
                            .tag("loadAgent aisdk")
                            .build();
                        // The result of AiHttpClient.execute is cast to JSONObject. A cast or
                        // network failure is caught below and clears the in-progress flag.
                        responseJson = (JSONObject) AiHttpClient.execute(loadRequest);
                        if (openWeb) {
                            // With openWeb set, a response without "url" makes getString throw, so
                            // the load is reported as a failure and no page opens.
                            String url = responseJson.getString("url");
                            GTAgentWebActivity.open(SdkBootstrap.getContext(), "智能体", url);
                        }
                    } catch (Throwable error) {
                        AiLogger.logError("loadAgent", error);
                        resultCallback.onFailure(error);
                        return;
                    }
                    // Called outside the try, so an exception thrown by the caller's onResponse is
                    // not reported again as onFailure.
                    resultCallback.onResponse(responseJson.toString());
                }
            });
        } else {

            AiLogger.LoggerHolder.getInstance().logger.w("loadAgentUrl doing, pls retry later");
            // 服务 doing
            callback.onFailure(new AiException(AiException.LOAD_AGENT_REPEAT, "loadAgentUrl doing, pls retry later"));
        }
    }



    /**
     * Returns true only when the time falls on an earlier calendar day than today in the default
     * time zone. A non-positive time, the same day, or a future time all give false. If the stored
     * time is day 365 of year Y and today is day 1 of year Y+1, the years differ and the later
     * year wins, so the result is true even though 1 < 365.
     */
    static boolean isDifferentDay(long time) {
        if (time <= 0) {
            return false;
        }
        Calendar lastTime = Calendar.getInstance();
        lastTime.setTimeInMillis(time);
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        if (now.get(Calendar.YEAR) != lastTime.get(Calendar.YEAR)) {
            return now.get(Calendar.YEAR) > lastTime.get(Calendar.YEAR);
        }
        return now.get(Calendar.DAY_OF_YEAR) > lastTime.get(Calendar.DAY_OF_YEAR);
    }
}
