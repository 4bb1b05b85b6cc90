/*
 * Tests AiManager.loadAgent against a local AgentService after initialize with "user-1". It covers
 * the data returned, the order of the precondition checks, and opening GTAgentWebActivity when the
 * web flag is true. The checks come in this order: init has succeeded, the id is not empty, about
 * one second has passed since the last load, and no other load is running.
 * AgentController.lastLoadTime is cleared between loads so the frequency check does not refuse
 * them.
 */
package com.getui.ai.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.getui.ai.AiException;
import com.getui.ai.AiManager;
import com.getui.ai.chat.GTAgentWebActivity;
import com.getui.ai.setup.TestSdk.Result;
import com.getui.ai.stubs.AgentService;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoadAgentTest {
  private final AiManager manager = AiManager.getInstance();
  private Application app;
  private AgentService service;

  @Before
  public void setUp() throws Exception {
    TestSdk.reset();
    app = RuntimeEnvironment.getApplication();
    service = TestSdk.startService(3, 0);
    manager.setAppid(TestSdk.APP_ID);
  }

  @After
  public void tearDown() {
    service.stop();
  }

  /**
   * Initializes with "user-1" and waits for success, the precondition of every load.
   */
  private void initialize() throws InterruptedException {
    Result init = new Result();
    manager.initialize(app, "user-1", init);
    init.awaitResponse();
  }

  @Test
  public void loadAgentReturnsTheAgentData() throws Exception {
    initialize();
    Result load = new Result();
    manager.loadAgent(TestSdk.AGENT_ID, false, load);
    JSONObject data = new JSONObject(load.awaitResponse());
    assertEquals(TestSdk.AGENT_ID, data.getString("agentId"));
    // The service builds the URL as its address, then /chat/<appId>/<agentId>, then ?uid=<userId>.
    assertEquals(service.address() + "/chat/" + TestSdk.APP_ID + "/" + TestSdk.AGENT_ID + "?uid=user-1",
      data.getString("url"));
    // With the web flag false, no activity is started.
    assertNull(shadowOf(app).getNextStartedActivity());

    // Clears the last load time so the next load passes the frequency check.
    AgentController.lastLoadTime = 0;
    Result unknown = new Result();
    manager.loadAgent("no-such-agent", false, unknown);
    unknown.awaitCode(AgentService.UNKNOWN_AGENT);
    // The service's message reaches the callback unchanged.
    assertEquals("unknown agentId: no-such-agent", unknown.failure.getMessage());
  }

  @Test
  public void loadAgentChecksInOrder() throws Exception {
    Result notInitialized = new Result();
    manager.loadAgent("", false, notInitialized);
    // The init check runs first, so an empty id before init reports SDK_NOT_INIT_SUCCESS.
    notInitialized.awaitCode(AiException.SDK_NOT_INIT_SUCCESS);

    initialize();
    Result emptyId = new Result();
    manager.loadAgent("", false, emptyId);
    emptyId.awaitCode(AiException.LOAD_AGENT_ID_INVALID);

    // Holds the executor so the next load stays running.
    CountDownLatch release = TestSdk.holdExecutor();
    Result running = new Result();
    manager.loadAgent(TestSdk.AGENT_ID, false, running);
    Result tooSoon = new Result();
    manager.loadAgent(TestSdk.AGENT_ID, false, tooSoon);
    // A second call right after the first is refused by the frequency check before the running
    // load is noticed.
    tooSoon.awaitCode(AiException.LOAD_AGENT_FREQUENCY_LIMITED);

    // Moves the last load just over a second back, so the frequency check passes and the running
    // load gives LOAD_AGENT_REPEAT.
    AgentController.lastLoadTime -= 1001;
    Result concurrent = new Result();
    manager.loadAgent(TestSdk.AGENT_ID, false, concurrent);
    concurrent.awaitCode(AiException.LOAD_AGENT_REPEAT);
    release.countDown();
    // Once released, the held load finishes normally.
    running.awaitResponse();
  }

  @Test
  public void loadAgentWithWebOpensTheChatPage() throws Exception {
    initialize();
    Result load = new Result();
    manager.loadAgent(TestSdk.AGENT_ID, true, load);
    String url = new JSONObject(load.awaitResponse()).getString("url");
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(GTAgentWebActivity.class.getName(), started.getComponent().getClassName());
    assertEquals(url, started.getStringExtra("url"));
    // The title extra is a fixed string, not taken from the reply.
    assertEquals("智能体", started.getStringExtra("title"));

    // a reply without a url fails and opens nothing
    System.setProperty("ai.apiServer", TestSdk.replyServer("{\"code\":0,\"msg\":\"ok\",\"data\":{}}"));
    AgentController.lastLoadTime = 0;
    Result noUrl = new Result();
    manager.loadAgent(TestSdk.AGENT_ID, true, noUrl);
    noUrl.awaitFailure();
    assertNull(shadowOf(app).getNextStartedActivity());
  }
}
