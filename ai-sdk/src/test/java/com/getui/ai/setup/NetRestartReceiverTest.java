/*
 * Tests that a connectivity broadcast repeats a failed init's register while a network is active,
 * and does nothing without a network or after init has succeeded. networkChanged sends
 * CONNECTIVITY_ACTION, idles the main looper so the receiver runs, then drains the SDK executor so
 * any register it queued has finished.
 */
package com.getui.ai.setup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.getui.ai.setup.TestSdk.Result;
import com.getui.ai.stubs.AgentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetRestartReceiverTest {

  private static void networkChanged(Application app) throws InterruptedException {
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    shadowOf(Looper.getMainLooper()).idle();
    TestSdk.drainExecutor();
  }

  @Test
  public void networkBackRegistersUntilInitSucceeds() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    AgentService service = TestSdk.startService(3, 0);
    // Init fails with CONNECT_ERROR, and its callback stays waiting to hear a later success.
    Result init = TestSdk.initWhileServiceIsDown(app, service);

    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo network = connectivity.getActiveNetworkInfo();
    // Keeps the current network to put back later, then shows none.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    networkChanged(app);
    // No active network, so nothing is registered.
    assertEquals(0, service.registerRequests());

    shadowOf(connectivity).setActiveNetworkInfo(network);
    networkChanged(app);
    // The register started by the broadcast reports success to the callback given to initialize.
    assertEquals("sdk init success", init.awaitResponse());
    assertEquals(1, service.registerRequests());

    networkChanged(app);
    // After success, another change registers nothing.
    assertEquals(1, service.registerRequests());
    service.stop();
  }
}
