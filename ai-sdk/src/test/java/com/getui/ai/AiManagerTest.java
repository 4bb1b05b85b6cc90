/*
 * Tests AiManager.initialize against a local AgentService that setUp starts for each test. It
 * covers argument checks, device registration, repeat calls, the register retry policy and where
 * the app id comes from. setUp resets the SDK's static state with TestSdk.reset and points both
 * server properties at the service, so each test starts like a new process. Callbacks are
 * TestSdk.Result objects, whose await methods block for up to 30 seconds.
 */
package com.getui.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.getui.ai.setup.SdkBootstrap;
import com.getui.ai.setup.TestSdk;
import com.getui.ai.setup.TestSdk.Result;
import com.getui.ai.stubs.AgentService;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AiManagerTest {
  private final AiManager manager = AiManager.getInstance();
  private Application app;
  private AgentService service;

  @Before
  public void setUp() throws Exception {
    TestSdk.reset();
    app = RuntimeEnvironment.getApplication();
    // regCountLimit 3 and nextDelay 0, the values the service's config reply will carry.
    service = TestSdk.startService(3, 0);
  }

  @After
  public void tearDown() {
    service.stop();
  }

  @Test
  public void initializeRegistersTheDevice() throws Exception {
    Result noContext = new Result();
    // A null context fails with SDK_PARAMETER_ERROR before the missing app id is noticed.
    manager.initialize(null, noContext);
    noContext.awaitCode(AiException.SDK_PARAMETER_ERROR);

    manager.setAppid(TestSdk.APP_ID);
    Result init = new Result();
    manager.initialize(app, init);
    assertEquals("sdk init success", init.awaitResponse());
    // The service records devices per app as oneId mapped to user id; no user id was given here,
    // so the value is "".
    assertEquals(Map.of(SdkBootstrap.oneId, ""), service.devices(TestSdk.APP_ID));
    // 32 lowercase hex digits, the dashless UUID that SdkBootstrap keeps.
    assertTrue(SdkBootstrap.oneId.matches("[0-9a-f]{32}"));

    Result again = new Result();
    manager.initialize(app, again);
    // A second initialize after a success is refused instead of registering again.
    again.awaitCode(AiException.SDK_INIT_REPEAT);
  }

  @Test
  public void registerRetriesOnlyConnectAndTimeoutFailures() throws Exception {
    // a business error from the service is not retried
    manager.setAppid("unknown-app");
    Result unknownApp = new Result();
    manager.initialize(app, unknownApp);
    unknownApp.awaitCode(AgentService.UNKNOWN_APP);
    // Exactly one request: a business error code is not retried.
    assertEquals(1, service.registerRequests());

    // a read timeout is retried regCountLimit times, as the config service sets it
    service.stop();
    // A new service whose config sets regCountLimit to 1, so a timeout gets one extra attempt.
    service = TestSdk.startService(1, 0);
    List<Socket> accepted = Collections.synchronizedList(new ArrayList<>());
    // A socket that accepts connections but never replies, so every register read times out.
    try (ServerSocket silent = new ServerSocket(0)) {
      Thread acceptor = new Thread(() -> {
        try {
          while (true) {
            // Each accepted connection is one register attempt.
            accepted.add(silent.accept());
          }
        } catch (Exception closed) {
          // the test is over
        }
      });
      acceptor.start();
      System.setProperty("ai.apiServer", "http://127.0.0.1:" + silent.getLocalPort());
      // Puts the SDK back to its first-init state after the failed init above.
      TestSdk.reset();
      manager.setAppid(TestSdk.APP_ID);
      Result timeout = new Result();
      manager.initialize(app, timeout);
      timeout.awaitCode(AiException.SOCKET_TIMEOUT);
      // One first attempt plus regCountLimit 1 retry gives 2 connections.
      assertEquals(2, accepted.size());
    }
  }

  @Test
  public void initializeWithUserId() throws Exception {
    Result tooLong = new Result();
    // 101 characters, one more than the limit named by the error code.
    manager.initialize(app, "u".repeat(101), tooLong);
    tooLong.awaitCode(AiException.USERID_LENGTH_GREATER_THAN_100);

    manager.setAppid(TestSdk.APP_ID);
    // Blocks the SDK executor so both initialize calls are queued before either one runs.
    CountDownLatch release = TestSdk.holdExecutor();
    Result first = new Result();
    manager.initialize(app, "user-1", first);
    Result second = new Result();
    manager.initialize(app, "user-2", second);
    release.countDown();
    assertEquals("sdk init success", second.awaitResponse());
    // The superseded call hears neither success nor failure.
    assertTrue("the earlier caller is silenced", first.heardNothing());
    // Only the last user id is registered for the device.
    assertEquals(Map.of(SdkBootstrap.oneId, "user-2"), service.devices(TestSdk.APP_ID));
  }

  @Test
  public void appIdComesFromSetAppidOrManifest() throws Exception {
    Result none = new Result();
    manager.initialize(app, none);
    // With no setAppid and no AI_APPID meta-data, init fails with APPID_NOT_FOUND.
    none.awaitCode(AiException.APPID_NOT_FOUND);

    TestSdk.reset();
    // The empty id is ignored, and "other-app", which the service does not know, does not replace
    // APP_ID: the test expects the first non-empty id to stay.
    manager.setAppid("");
    manager.setAppid(TestSdk.APP_ID);
    manager.setAppid("other-app");
    Result fromSetAppid = new Result();
    manager.initialize(app, fromSetAppid);
    fromSetAppid.awaitResponse();
    assertEquals(1, service.devices(TestSdk.APP_ID).size());

    TestSdk.reset();
    Bundle metaData = new Bundle();
    metaData.putString("AI_APPID", TestSdk.APP_ID);
    // Robolectric's mutable package info lets the test add meta-data as if it were declared in the
    // manifest.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
      .applicationInfo.metaData = metaData;
    Result fromManifest = new Result();
    manager.initialize(app, fromManifest);
    assertEquals("sdk init success", fromManifest.awaitResponse());
    // SdkBootstrap.init filled the app id in from the meta-data.
    assertEquals(TestSdk.APP_ID, SdkBootstrap.appId);
  }

  @Test
  public void versionName() {
    assertEquals("AI-2.0.1.0", manager.getVersion());
  }
}
