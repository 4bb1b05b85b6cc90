/*
 * Checks that toString gives the class name, then "code=", then the message; TestSdk.assertCode
 * relies on this format, and parameter gives code -10003.
 */
package com.getui.ai;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AiExceptionTest {

  @Test
  public void toStringGivesCodeAndMessage() {
    assertEquals("com.getui.ai.AiException: code=-10003, message=context==null",
      AiException.parameter("context==null").toString());
  }
}
