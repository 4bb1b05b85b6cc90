/*
 * Checks AgentLoader.isDifferentDay: a time on 31 December of last year counts as a different day,
 * and the current time does not.
 */
package com.getui.ai.agent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class AgentLoaderTest {
  @Test
  public void aNewYearIsADifferentDay() {
    // Starts from now, moves one year back and then to 31 December, so the year always differs
    // from today's, whatever the date.
    Calendar lastDayOfLastYear = Calendar.getInstance();
    lastDayOfLastYear.add(Calendar.YEAR, -1);
    lastDayOfLastYear.set(Calendar.MONTH, Calendar.DECEMBER);
    lastDayOfLastYear.set(Calendar.DAY_OF_MONTH, 31);
    assertTrue(AgentLoader.isDifferentDay(lastDayOfLastYear.getTimeInMillis()));
    assertFalse(AgentLoader.isDifferentDay(System.currentTimeMillis()));
  }
}
