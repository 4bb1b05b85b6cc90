/*
 * Checks that SdkSource.INSTANCE.invoke calls a reflected method and returns its result. Only
 * after setLogEnable(true) does each call append a line to ai.log in the app's files directory;
 * the ai.fileLog property alone writes nothing.
 */
package com.getui.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkSourceTest {

  @Test
  public void logsEachReflectiveInvokeWhenEnabled() throws Exception {
    System.setProperty("ai.fileLog", "true");
    File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ai.log");
    Method length = String.class.getMethod("length");

    // "abc".length() is 3, and logging is still off, so no file appears.
    assertEquals(Integer.valueOf(3), SdkSource.INSTANCE.<Integer>invoke("abc", length));
    assertFalse(log.exists());

    SdkSource.INSTANCE.setLogEnable(true);
    assertEquals(Integer.valueOf(4), SdkSource.INSTANCE.<Integer>invoke("abcd", length));
    // The logged line names the method as Method.toString gives it, followed by an empty argument
    // list.
    String logged = new String(Files.readAllBytes(log.toPath()), "UTF-8");
    assertTrue(logged, logged.contains("AI invoke sys method: public int java.lang.String.length(), args: []"));
  }
}
