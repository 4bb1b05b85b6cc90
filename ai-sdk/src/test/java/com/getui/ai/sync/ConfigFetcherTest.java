package com.getui.ai.sync;

import static org.junit.Assert.assertEquals;

import com.getui.ai.setup.SdkBootstrap;
import com.getui.ai.setup.TestSdk;
import com.getui.ai.stubs.AgentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigFetcherTest {

  @Test
  public void fetchReadsTheConfigAndKeepsItOnFailure() throws Exception {
    SdkBootstrap.appId = TestSdk.APP_ID;
    SdkBootstrap.init(RuntimeEnvironment.getApplication());
    System.setProperty("ai.configServer", TestSdk.DEAD_ADDRESS);
    ConfigFetcher.fetch();
    assertEquals(3, ConfigFetcher.regCountLimit);
    assertEquals(0, ConfigFetcher.getNextDelay());

    AgentService service = TestSdk.startService(5, 1234);
    ConfigFetcher.fetch();
    assertEquals(5, ConfigFetcher.regCountLimit);
    assertEquals(1234, ConfigFetcher.getNextDelay());

    // With the service stopped, this fetch gets no answer, so the 5 and 1234 from the previous
    // fetch must remain.
    service.stop();
    ConfigFetcher.fetch();
    assertEquals(5, ConfigFetcher.regCountLimit);
    assertEquals(1234, ConfigFetcher.getNextDelay());
  }
}
