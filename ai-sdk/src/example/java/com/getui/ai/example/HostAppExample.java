/*
 * Runs the SDK the way a host app would, under Robolectric and against a live service. It points
 * both server properties at one address, sets the app id, initializes with a user id, loads an
 * agent with its web page, and then loads with an empty id to show the failure path. Each call
 * gets its own Printer, and the run waits on it before making the next call, so the calls reach
 * the SDK in order. After the web load, any intent the SDK started is built into the chat
 * activity, and its toolbar title and loaded URL are printed.
 */
package com.getui.ai.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.getui.ai.AiManager;
import com.getui.ai.Callback;
import com.getui.ai.R;
import com.getui.ai.chat.GTAgentWebActivity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host app's part, under Robolectric, which stands for the device. Not part of the test suite:
 * it runs with the Maven profile "example" against a running service (see README), taking
 * example.server, example.appId, example.agentId and example.userId from the properties.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

  /** Prints what the SDK calls back. */
  static final class Printer implements Callback<String> {
    /**
     * Label put in front of every printed line, naming the call and its arguments.
     */
    private final String call;
    /**
     * Either callback counts this down, so await returns after the first outcome, whether success
     * or failure.
     */
    private final CountDownLatch done = new CountDownLatch(1);

    Printer(String call) {
      this.call = call;
    }

    @Override
    public void onFailure(Throwable exception) {
      System.out.println(call + " failed: " + exception);
      done.countDown();
    }

    @Override
    public void onResponse(String result) {
      System.out.println(call + ": " + result);
      done.countDown();
    }

    void await() throws InterruptedException {
      // The boolean result is ignored: after 30 seconds with no callback the run goes on to the
      // next call without any message.
      done.await(30, TimeUnit.SECONDS);
    }
  }

  @Test
  public void run() throws InterruptedException {
    String server = System.getProperty("example.server", "http://127.0.0.1:8090");
    String appId = System.getProperty("example.appId", "demo-app");
    String agentId = System.getProperty("example.agentId", "agent-1");
    String userId = System.getProperty("example.userId", "user-1");
    // ServerUrl and ConfigFetcher read these properties, so they have to be set before initialize
    // sends its first request.
    System.setProperty("ai.apiServer", server);
    System.setProperty("ai.configServer", server);
    Application app = RuntimeEnvironment.getApplication();
    AiManager ai = AiManager.getInstance();
    System.out.println("SDK version: " + ai.getVersion());

    ai.setAppid(appId);
    Printer init = new Printer("initialize(" + userId + ")");
    ai.initialize(app, userId, init);
    init.await();

    Printer load = new Printer("loadAgent(" + agentId + ", true)");
    ai.loadAgent(agentId, true, load);
    load.await();
    // Null when the load opened no page, for example because it failed.
    Intent started = shadowOf(app).getNextStartedActivity();
    if (started != null) {
      GTAgentWebActivity page = Robolectric.buildActivity(GTAgentWebActivity.class, started).setup().get();
      System.out.println("chat page title: " + ((TextView) page.findViewById(R.id.toolbar_title)).getText());
      System.out.println("chat page url: " + shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    // An empty agent id; LoadAgentTest shows that after a successful init this fails with
    // LOAD_AGENT_ID_INVALID.
    Printer empty = new Printer("loadAgent(\"\", true)");
    ai.loadAgent("", true, empty);
    empty.await();
  }
}
