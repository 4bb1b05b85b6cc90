/*
 * Steps RegisterTimerTask through its cases by calling run directly. It registers while init has
 * not succeeded and skips when already registered today. When the saved time is from an earlier
 * day, it registers again, at once or after the configured nextDelay. The test ends by checking
 * that the register time is kept in SQLite through SettingTable.
 */
package com.getui.ai.setup;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.getui.ai.setup.TestSdk.Result;
import com.getui.ai.store.AiDatabase;
import com.getui.ai.store.SettingTable;
import com.getui.ai.stubs.AgentService;
import com.getui.ai.sync.ConfigFetcher;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegisterTimerTaskTest {
  private static final long DAY = TimeUnit.DAYS.toMillis(1);

  @Test
  public void registersUntilInitSucceedsAndOnceOnANewDay() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    AgentService service = TestSdk.startService(3, 0);
    Result init = TestSdk.initWhileServiceIsDown(app, service);

    // init has not succeeded: the timer registers, and init's caller hears of it
    new RegisterTimerTask().run();
    assertEquals("sdk init success", init.awaitResponse());
    assertEquals(1, service.registerRequests());

    // initialized, registered today: nothing to do
    new RegisterTimerTask().run();
    assertEquals(1, service.registerRequests());

    // registered yesterday, no delay configured: registers at once
    SettingTable table = AiDatabase.getSettingTable();
    // One day back, so isDifferentDay sees an earlier day.
    table.registerTime -= DAY;
    new RegisterTimerTask().run();
    assertEquals(2, service.registerRequests());

    // registered yesterday, a delay configured: registers after it
    AgentService delayConfig = TestSdk.startService(3, 300);
    System.setProperty("ai.apiServer", service.address());
    // Loads nextDelay 300 into ConfigFetcher.
    ConfigFetcher.fetch();
    table.registerTime -= DAY;
    new RegisterTimerTask().run();
    // Not registered yet: the register waits for the delay.
    assertEquals(2, service.registerRequests());
    // Waits for a no-op scheduled 300 ms ahead on the same scheduler, by which time the delayed
    // register is due.
    AgentController.scheduler.schedule(() -> { }, 300, TimeUnit.MILLISECONDS).get();
    assertEquals(3, service.registerRequests());

    // the register time outlives the process: a reopened table reads it back
    long saved = table.registerTime;
    // Clears the cached table by reflection, so the next getSettingTable builds a new one that
    // reads the value from the database.
    Field cached = AiDatabase.class.getDeclaredField("settingTable");
    cached.setAccessible(true);
    cached.set(null, null);
    assertEquals(saved, AiDatabase.getSettingTable().registerTime);
    delayConfig.stop();
    service.stop();
  }
}
