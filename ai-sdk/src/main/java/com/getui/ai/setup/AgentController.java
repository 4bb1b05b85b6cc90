/*
 * Drives SDK initialization and agent loading around the shared initState: 0 idle, 1 in progress,
 * 2 after a successful register, 3 after a reported failure, and loadAgent is refused unless it is
 * 2. init validates input on the caller's thread and stores a pending InitCallback. On a
 * background executor it then bootstraps the SDK, fetches config and calls register, retrying on
 * connect and timeout errors. register posts device and app data, saves the register time, and
 * completes the pending callback when its user id still matches. The first background pass also
 * starts a network receiver and a 360-second register timer.
 */
package com.getui.ai.setup;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import com.getui.ai.AiException;
import com.getui.ai.Callback;
import com.getui.ai.net.AiHttpClient;
import com.getui.ai.store.AiDatabase;
import com.getui.ai.store.SettingTable;
import com.getui.ai.sync.ConfigFetcher;
import com.getui.ai.util.AiHandler;
import com.getui.ai.util.AiLogger;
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

public final class AgentController {
  private static final AtomicInteger
    initState = new AtomicInteger(0);
  /**
   * Callback of the init attempt in flight; a user id change cancels it, and register only
   * completes it when its user id equals the registered one.
   */
  static final AtomicReference<InitCallback>
    pendingInit = new AtomicReference<>();
  /**
   * User id of the latest accepted init; background tasks compare their own id against it to
   * notice a change made while they ran.
   */
  static String userId;
  /**
   * Guards the one-time start of the network receiver and the register timer across every init
   * call.
   */
  private static final AtomicBoolean
    registerDone = new AtomicBoolean(false);
  /**
   * Time of the last accepted loadAgent call; refused calls leave it unchanged.
   */
  static long lastLoadTime = 0;
  /**
   * True while a LoadAgentTask runs; LoadAgentCallback clears it on either outcome.
   */
  static final AtomicBoolean
    loadingAgent = new AtomicBoolean(false);
  /**
   * Single-thread scheduler shared by the periodic register check and delayed cross-day registers;
   * its threads get a running index in their names, and their uncaught errors are only logged.
   */
  static final ScheduledThreadPoolExecutor
    scheduler = new ScheduledThreadPoolExecutor(1,
      new ThreadFactory() {
        private final AtomicInteger
          threadIndex = new AtomicInteger(1);
        @Override
        public final Thread newThread(Runnable r) {
          Thread thread = new Thread(r);
          thread.setName("AISDK-Schedule-" + threadIndex.getAndIncrement());
          thread.setUncaughtExceptionHandler(
            new Thread.UncaughtExceptionHandler() {
            @Override
            public final void uncaughtException(
              Thread thread,
              Throwable e
            ) {
              AiLogger.logError(
                "caught an exception from " + thread.getName(),
                e);
            }
          });
          AiLogger.LoggerHolder.getInstance().logger.d(thread.getName() + " created");
          return thread;
        }
      });

  public static void init(
    final Context context,
    final String userId,
    Callback<String> callback
  ) {
    AiLogger.LoggerHolder.getInstance().logger.d(
      "initState: "
        + initState
        + ", userId:"
        + userId);

    try {
      if (context == null) {
        throw AiException.parameter("context==null");
      }
      if (userId != null && userId.length() > 100) {
        throw new AiException(
          AiException.USERID_LENGTH_GREATER_THAN_100,
          "userId length is greater than 100");
      }

      // Same user id as before (null matches null): only the first call moves state 0 to 1, and
      // any later call fails as a repeat, even after success (2) or failure (3).
      if (TextUtils.equals(AgentController.userId, userId)) {
        if (!initState.compareAndSet(0, 1)) {
          throw new AiException(
            AiException.SDK_INIT_REPEAT,
            "aisdk init method has already been invoked");
        }
      } else {
        // New user id: the pending attempt is marked cancelled so its late result reaches nobody,
        // and state is forced to 1 even if it was 2.
        InitCallback initCallback = pendingInit.getAndSet(null);
        if (initCallback != null) {
          AiLogger.LoggerHolder.getInstance().logger.d("aisdk init cancel callback when uid changed!!!");
          initCallback.cancelled.set(true);
        }
        AgentController.userId = userId;
        AiLogger.LoggerHolder.getInstance().logger.d("init start use new userId: "
          + userId);
        initState.set(1);
      }
    } catch (Throwable e) {
      // Validation errors reach the callback on the caller's thread, and no background work is
      // queued.
      AiLogger.LoggerHolder.getInstance().logger.e(e);
      callback.onFailure(e);
      return;
    }

    // Stored before the background task starts so that register, running on another thread, can
    // find and complete it.
    pendingInit.set(new InitCallback(
      callback,
      userId));

    AiHandler.getExecutor().execute(
      new Runnable() {
      @Override
      public final void run() {
        try {
          SdkBootstrap.init(context);
          ConfigFetcher.fetch();
          // If init ran again with another id meanwhile, this task stops without calling back; the
          // newer task's callback gets the result instead.
          if (!TextUtils.equals(userId, AgentController.userId)) {
            String message = "register stop because userId changed and will reInit"
              + ", old: "
              + userId
              + ", new: "
              + AgentController.userId;
            AiLogger.LoggerHolder.getInstance().logger.e(message);
            return;
          }
          // Retry budget: with regCountLimit 3, failures give attempts with count 3, 2, 1
          // retrying, then 0 > 0 fails, so four attempts in all. Retries happen only when the
          // error, or an AiException's cause, is a ConnectException or SocketTimeoutException; any
          // other error is rethrown at once.
          int count = ConfigFetcher.regCountLimit;
          try {
            while (true) {
              try {
                AiLogger.LoggerHolder.getInstance().logger.d("register count remain: "
                  + count);
                register(AgentController.userId);
                break;
              } catch (Exception ex) {
                Throwable t = ex instanceof AiException
                  ? ex.getCause()
                  : ex;
                if ((t instanceof ConnectException
                  || t instanceof SocketTimeoutException)
                  && count-- > 0) {
                  continue;
                }
                throw ex;
              }
            }
          } finally {
            // network receiver and check timer are started once, whether register succeeded or not
            if (registerDone.compareAndSet(false, true)) {
              NetRestartReceiver netRestartReceiver = new NetRestartReceiver(SdkBootstrap.getContext());
              IntentFilter filter = new IntentFilter();
              filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
              netRestartReceiver.appContext.registerReceiver(
                netRestartReceiver,
                filter);
              scheduler.scheduleAtFixedRate(
                new RegisterTimerTask(),
                360L,
                360L,
                TimeUnit.SECONDS);
            }
          }
        } catch (Throwable e) {
          // Failures reach only a pending callback for this same user id, so an attempt replaced
          // by a new user id stays silent.
          InitCallback initCallback = pendingInit.get();
          if (initCallback != null
            && TextUtils.equals(initCallback.userId, userId)) {
            initCallback.onFailure(e);
          }
          return;
        }
      }
    });
  }

  // single register request for the given user id
  static void register(String uid) throws Exception {
    JSONObject object = new JSONObject();
    JSONObject data = new JSONObject();
    PackageInfo packageInfo = CommonUtil.getPackageInfoForSelf(SdkBootstrap.getContext());
    data.put("requestId", UUID.randomUUID().toString().replace("-", ""));
    data.put("reportTime", System.currentTimeMillis());
    data.put("os", "android");
    data.put("appType", "app");
    data.put("appVersionCode", packageInfo.versionCode);
    data.put("appVersionName", packageInfo.versionName);
    data.put("sdkVersionName", "AI-2.0.1.0");
    data.put("systemVersion", Build.VERSION.RELEASE);
    data.put("systemRelease", Build.VERSION.SDK_INT);
    data.put("packageName", packageInfo.packageName);
    data.put("model", Build.MODEL);
    data.put("brand", Build.BRAND);
    data.put("manufacture", Build.MANUFACTURER);
    data.put("appId", SdkBootstrap.appId);
    data.put("gtcId", SdkBootstrap.oneId);
    data.put("netType", NetworkStates.isWifi(SdkBootstrap.getContext()) ? 0 : 1);
    // The oaid comes from a DimManager lookup; a null result is sent as an empty string.
    DimRequest dimRequest = new DimRequest.Builder().key("dim-2-1-5-1").caller(Caller.ONEID).build();
    Object oaid = DimManager.getInstance().get(dimRequest);
    data.put("oaid", oaid != null ? String.valueOf(oaid) : "");
    data.put("uid", uid != null ? uid : "");
    // Every field is nested under the single "data" key of the body.
    String body = object.put("data", data).toString();

    // Posted to <base>/agent/<appId>/register through a crypto interceptor built from keyId and
    // publicKey; the response value is not used.
    AiHttpClient.execute(new Request.Builder()
      .url(String.format("%s/agent/%s/register", ServerUrl.getBaseUrl(), SdkBootstrap.appId))
      .method("POST")
      .body(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body))
      .cryptInterceptor(new PtRASCryptoInterceptor(SdkBootstrap.keyId, SdkBootstrap.publicKey))
      .tag("register aisdk")
      .build());
    AiLogger.LoggerHolder.getInstance().logger.d("aisdk register success with userId:" + uid);

    SettingTable settingTable = AiDatabase.getSettingTable();
    long now = System.currentTimeMillis();
    AiLogger.LoggerHolder.getInstance().logger.d("save registerTime: " + now);
    if (settingTable.saveRegisterTime(now)) {
      settingTable.registerTime = now;
    }

    InitCallback initCallback = pendingInit.get();
    if (initCallback != null
      && TextUtils.equals(initCallback.userId, uid)) {
      initCallback.onSuccess("sdk init success");
    }
  }

  /**
   * Compares calendar days in the device's default time zone. E.g. registered on day 365 of one
   * year and checked on day 1 of the next gives true. A time of zero or below gives false, and so
   * does a register time in the future.
   */
  static boolean isDifferentDay(long registerTime) {
    if (registerTime <= 0) {
      return false;
    }
    Calendar registerDay = Calendar.getInstance();
    registerDay.setTimeInMillis(registerTime);
    Calendar nowDay = Calendar.getInstance();
    nowDay.setTimeInMillis(System.currentTimeMillis());
    if (nowDay.get(Calendar.YEAR) != registerDay.get(Calendar.YEAR)) {
      return nowDay.get(Calendar.YEAR) > registerDay.get(Calendar.YEAR);
    }
    return nowDay.get(Calendar.DAY_OF_YEAR)
      > registerDay.get(Calendar.DAY_OF_YEAR);
  }

  public static boolean isInitialized() {
    return initState.get() == 2;
  }

  public static void loadAgent(
    final String agentId,
    final boolean openWeb,
    final Callback<String> callback) {
    // Checks run in this order: init done, non-empty agentId, one-second throttle, then one load
    // at a time; each refusal reaches the callback with its own code.
    if (!isInitialized()) {
      AiLogger.LoggerHolder.getInstance().logger.w("loadAgent check sdk init failed");
      callback.onFailure(AiException.sdkFailure());
      return;
    }
    if (TextUtils.isEmpty(agentId)) {
      AiLogger.LoggerHolder.getInstance().logger.w("loadAgent agentId=" + agentId + " is invalid");
      callback.onFailure(new AiException(AiException.LOAD_AGENT_ID_INVALID, "agentId is invalid"));
      return;
    }
    // 间隔1秒调用load
    long now = System.currentTimeMillis();
    // The bound is inclusive: a call exactly 1000 ms after the last accepted one is still refused.
    if (now - lastLoadTime <= 1000) {
      AiLogger.LoggerHolder.getInstance().logger.w("loadAgent too frequent, the time interval needs to be greater than 1 seconds");
      callback.onFailure(new AiException(AiException.LOAD_AGENT_FREQUENCY_LIMITED,
        "loadAgent too frequent, the time interval needs to be greater than 1 seconds"));
      return;
    }
    // The flag is set before the task is queued, so another caller is refused until
    // LoadAgentCallback clears it.
    if (loadingAgent.compareAndSet(false, true)) {
      lastLoadTime = System.currentTimeMillis();
      AiHandler.getExecutor().execute(new LoadAgentTask(agentId, openWeb, callback));
    } else {
      AiLogger.LoggerHolder.getInstance().logger.w("loadAgentUrl doing, pls retry later");
      callback.onFailure(new AiException(AiException.LOAD_AGENT_REPEAT,
        "loadAgentUrl doing, pls retry later"));
    }
  }

  /**
   * Wraps the user callback so nothing is delivered once cancelled. Success sets state 2 and
   * clears pendingInit; failure sets state 3 but leaves pendingInit in place.
   */
  static final class InitCallback implements Callback {
    final AtomicBoolean
      cancelled = new AtomicBoolean(false);
    private final String userId;
    private final Callback<String> callback;

    public InitCallback(
      Callback<String> callback,
      String userId
    ) {
      this.callback = callback;
      this.userId = userId;
    }

    public final void onSuccess(String result) {
      if (!cancelled.get()) {
        AiLogger.LoggerHolder.getInstance().logger.d("aisdk init success\uff0cgtcid: "
          + SdkBootstrap.oneId);
        initState.set(2);
        pendingInit.set(null);
        callback.onResponse(result);
      }
    }

    @Override
    public final void onFailure(Throwable exception) {
      if (!cancelled.get()) {
        AiLogger.logWarning(
          "aisdk init failed",
          exception);
        initState.set(3);
        callback.onFailure(exception);
      }
    }

    /**
     * Bridge for the raw Callback type; the cast assumes a String result.
     */
    @Override public final void onResponse(Object result) {
      onSuccess((String) result);
    }
  }
}
