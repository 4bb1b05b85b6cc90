/*
 * Shared test helpers. They start AgentService on a free port and point both server properties at
 * it, start a server with one fixed reply, reset the AgentController and SdkBootstrap statics
 * between tests, and hold or drain the executor from AiHandler. System properties are
 * process-wide, so every helper that changes ai.apiServer leaves it where the next step expects
 * it. Result collects callbacks, with separate latches for success and failure.
 */
package com.getui.ai.setup;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.getui.ai.AiException;
import com.getui.ai.AiManager;
import com.getui.ai.Callback;
import com.getui.ai.stubs.AgentService;
import com.getui.ai.util.AiHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The service stand-in on a free port, and the SDK's process-wide state put back between tests. */
public final class TestSdk {
  public static final String APP_ID = "app-test";
  public static final String AGENT_ID = "agent-1";
  /** Nothing listens here: connections are refused. */
  public static final String DEAD_ADDRESS = "http://127.0.0.1:1";

  private TestSdk() {
  }

  /** Starts the service stand-in and points ai.apiServer and ai.configServer at it. */
  public static AgentService startService(int regCountLimit, long nextDelay) throws IOException {
    // Port 0 lets the system pick a free port; the service knows only APP_ID and AGENT_ID.
    AgentService service = AgentService.start(0, List.of(APP_ID), List.of(AGENT_ID), regCountLimit, nextDelay);
    System.setProperty("ai.apiServer", service.address());
    System.setProperty("ai.configServer", service.address());
    return service;
  }

  /**
   * Initializes while the service is out of reach, so init fails; then points ai.apiServer back at
   * the service. The returned callback still hears a later success.
   */
  public static Result initWhileServiceIsDown(Application app, AgentService service) throws InterruptedException {
    // Registration goes to a refused port, so init fails with CONNECT_ERROR.
    System.setProperty("ai.apiServer", DEAD_ADDRESS);
    AiManager.getInstance().setAppid(APP_ID);
    Result init = new Result();
    AiManager.getInstance().initialize(app, init);
    init.awaitCode(AiException.CONNECT_ERROR);
    // Only ai.apiServer is restored; ai.configServer still points at the service.
    System.setProperty("ai.apiServer", service.address());
    return init;
  }

  /** A server that answers every request with the same body; its address. */
  public static String replyServer(String body) throws IOException {
    // Bound to loopback on a free port, with the default backlog.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      // Status 200 with the exact body length, so the client reads a complete reply.
      exchange.sendResponseHeaders(200, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** No init yet, no app id, no load: the state of a new process. */
  public static void reset() throws ReflectiveOperationException {
    // initState is private and reached by reflection; 0 is its state before any init.
    Field initState = AgentController.class.getDeclaredField("initState");
    initState.setAccessible(true);
    ((AtomicInteger) initState.get(null)).set(0);
    // Drops any init callback still waiting from an earlier test.
    AgentController.pendingInit.set(null);
    AgentController.userId = null;
    AgentController.lastLoadTime = 0;
    AgentController.loadingAgent.set(false);
    // With no app id, the next init reads setAppid or the manifest again; oneId stays, as it is
    // kept in SharedPreferences.
    SdkBootstrap.appId = null;
  }

  /** Checks an AiException's code as its toString gives it. */
  public static void assertCode(int code, Throwable failure) {
    // String.valueOf turns a null failure into "null", which fails the check instead of throwing.
    String text = String.valueOf(failure);
    assertTrue(text, text.startsWith("com.getui.ai.AiException: code=" + code + ", "));
  }

  /** Holds the SDK's executor until the returned latch is counted down. */
  public static CountDownLatch holdExecutor() {
    CountDownLatch release = new CountDownLatch(1);
    AiHandler.getExecutor().execute(() -> {
      try {
        // The held task gives up after 30 seconds even if the latch is never counted down.
        release.await(30, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        // Restores the interrupt flag that await cleared.
        Thread.currentThread().interrupt();
      }
    });
    return release;
  }

  /** Waits until everything queued on the SDK's executor so far has run. */
  public static void drainExecutor() throws InterruptedException {
    CountDownLatch done = new CountDownLatch(1);
    // A marker task: once it runs, the tasks queued before it have been taken.
    AiHandler.getExecutor().execute(done::countDown);
    assertTrue(done.await(30, TimeUnit.SECONDS));
  }

  /** Records what the SDK calls back; a callback may hear a failure and later a success. */
  public static final class Result implements Callback<String> {
    /**
     * Separate latches let one callback record a failure and later a success; awaitResponse is not
     * affected by an earlier failure.
     */
    private final CountDownLatch responded = new CountDownLatch(1);
    private final CountDownLatch failed = new CountDownLatch(1);
    public volatile String response;
    public volatile Throwable failure;

    @Override
    public void onFailure(Throwable exception) {
      failure = exception;
      failed.countDown();
    }

    @Override
    public void onResponse(String result) {
      response = result;
      responded.countDown();
    }

    public String awaitResponse() throws InterruptedException {
      // The message includes the last failure, so a timed-out wait shows why.
      assertTrue("no response, failure: " + failure, responded.await(30, TimeUnit.SECONDS));
      return response;
    }

    public Throwable awaitFailure() throws InterruptedException {
      assertTrue("no failure, response: " + response, failed.await(30, TimeUnit.SECONDS));
      return failure;
    }

    public void awaitCode(int code) throws InterruptedException {
      assertCode(code, awaitFailure());
    }

    public boolean heardNothing() {
      // True only when neither callback has been called.
      return response == null && failure == null;
    }
  }
}
