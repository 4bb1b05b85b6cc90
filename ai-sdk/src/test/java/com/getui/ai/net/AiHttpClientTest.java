/*
 * Tests how AiHttpClient.execute turns replies and transport errors into AiException codes. setUp
 * sets the app id and runs SdkBootstrap.init, so the client has its context and key. A JSON reply
 * with a non-zero code becomes that code and its "msg"; a body that is not JSON becomes code 200
 * with the body as message. A cancel thrown by an interceptor, a refused connection and the lack
 * of an active network each map to their own code.
 */
package com.getui.ai.net;

import static com.getui.ai.setup.TestSdk.assertCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.getui.ai.AiException;
import com.getui.ai.setup.SdkBootstrap;
import com.getui.ai.setup.TestSdk;
import com.getui.gtc.base.http.Interceptor;
import com.getui.gtc.base.http.Request;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AiHttpClientTest {
  private Application app;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    SdkBootstrap.appId = TestSdk.APP_ID;
    SdkBootstrap.init(app);
  }

  /**
   * Builds a GET with an optional crypt interceptor, asserts that execute throws AiException, and
   * returns it.
   */
  private static AiException fails(String url, Interceptor crypt) {
    Request request = new Request.Builder().url(url).method("GET").cryptInterceptor(crypt).build();
    return assertThrows(AiException.class, () -> AiHttpClient.execute(request));
  }

  @Test
  public void serviceRepliesBecomeDataOrCodes() throws Exception {
    AiException business = fails(TestSdk.replyServer("{\"code\":7,\"msg\":\"busy\"}"), null);
    assertCode(7, business);
    assertEquals("busy", business.getMessage());

    AiException unreadable = fails(TestSdk.replyServer("<html>"), null);
    // An unparseable body gives the HTTP status 200 as its code and the raw text as its message.
    assertCode(200, unreadable);
    assertEquals("<html>", unreadable.getMessage());
  }

  @Test
  public void transportFailuresBecomeCodes() throws Exception {
    String replyServer = TestSdk.replyServer("{\"code\":0}");
    // An IOException with the message "Canceled" from the interceptor is reported as CANCEL.
    assertCode(AiException.CANCEL, fails(replyServer, chain -> {
      throw new IOException("Canceled");
    }));

    assertCode(AiException.CONNECT_ERROR, fails(TestSdk.DEAD_ADDRESS, null));
    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(connectivity).setActiveNetworkInfo(null);
    // The same refused address reports ERROR_NETWORK instead, once Robolectric shows no active
    // network.
    assertCode(AiException.ERROR_NETWORK, fails(TestSdk.DEAD_ADDRESS, null));
  }
}
