/*
 * Periodic job, run every 360 seconds by AgentController's scheduler, that keeps registration
 * current. When the saved register time falls on an earlier calendar day, it registers again,
 * either at once or after a delay from ConfigFetcher.getNextDelay, with at most one delayed run
 * queued at a time. On the same day, it registers only while init has not succeeded. Each register
 * attempt retries on connect and timeout errors up to ConfigFetcher.regCountLimit extra times, and
 * failures are only logged.
 */
package com.getui.ai.setup;

import com.getui.ai.AiException;
import com.getui.ai.store.AiDatabase;
import com.getui.ai.sync.ConfigFetcher;
import com.getui.ai.util.AiLogger;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

public final class RegisterTimerTask implements Runnable {
  /**
   * These fields are used only on the scheduler's single thread, by this run and by the delayed
   * task it queues on the same scheduler.
   */
  private int runCount;
  private long lastRunTime;
  /**
   * True while a delayed cross-day register is queued, so later timer runs do not queue another;
   * the delayed run clears it when it starts.
   */
  boolean crossDayDelayed = false;

  @Override
  public final void run() {

    try {
      long now = System.currentTimeMillis();
      // 20秒内不能重复执行
      if (now - lastRunTime < 20 * 1000) {
        return;
      }
      lastRunTime = now;
      // Reads the in-memory cache, which register updates only after a successful save.
      long registerTime = AiDatabase.getSettingTable().registerTime;
      AiLogger.LoggerHolder.getInstance().logger.d("------check timer run count: "
        + (++runCount)
        + "------");
      // E.g. registered yesterday with no delay pending: a delay of 600000 ms queues one register
      // ten minutes later, while a delay of 0 or less registers during this run.
      if (AgentController.isDifferentDay(registerTime) && !crossDayDelayed) {
        long delayMillis = ConfigFetcher.getNextDelay();
        if (delayMillis > 0) {
          crossDayDelayed = true;
          AiLogger.LoggerHolder.getInstance().logger.d("crossed day delay: " + delayMillis);
          AgentController.scheduler.schedule(new Runnable() {
            @Override
            public final void run() {
              try {
                // Cleared before registering, so even if this register fails, a later timer run
                // can queue a new delayed register while the day still differs.
                crossDayDelayed = false;
                int count = ConfigFetcher.regCountLimit;
                while (true) {
                  try {
                    AiLogger.LoggerHolder.getInstance().logger.d("register count remain: "
                      + count);
                    AgentController.register(AgentController.userId);
                    break;
                  } catch (Exception ex) {
                    Throwable t = ex instanceof AiException
                      ? ex.getCause()
                      : ex;
                    if ((t instanceof ConnectException
                      || t instanceof SocketTimeoutException)
                      && count-- > 0) {
                      continue;
                    }
                    throw ex;
                  }
                }
              } catch (Throwable e) {
                AiLogger.logWarning("register delay", e);
              }
            }
          }, delayMillis, TimeUnit.MILLISECONDS);
        } else {
          AiLogger.LoggerHolder.getInstance().logger.d("crossed day right now");
          // Same retry rule as in AgentController.init: a count of N allows N retries after the
          // first attempt.
          int count = ConfigFetcher.regCountLimit;
          while (true) {
            try {
              AiLogger.LoggerHolder.getInstance().logger.d("register count remain: "
                + count);
              AgentController.register(AgentController.userId);
              break;
            } catch (Exception ex) {
              Throwable t = ex instanceof AiException
                ? ex.getCause()
                : ex;
              if ((t instanceof ConnectException
                || t instanceof SocketTimeoutException)
                && count-- > 0) {
                continue;
              }
              throw ex;
            }
          }
        }
      } else {
        // Same day: registers only while state is not 2.
        if (!AgentController.isInitialized()) {
          int count = ConfigFetcher.regCountLimit;
          while (true) {
            try {
              AiLogger.LoggerHolder.getInstance().logger.d("register count remain: "
                + count);
              AgentController.register(AgentController.userId);
              break;
            } catch (Exception ex) {
              Throwable t = ex instanceof AiException
                ? ex.getCause()
                : ex;
              if ((t instanceof ConnectException
                || t instanceof SocketTimeoutException)
                && count-- > 0) {
                continue;
              }
              throw ex;
            }
          }
        }
      }
    } catch (Throwable e) {
      // Nothing escapes run, so an exception never cancels the fixed-rate schedule; each failure
      // just ends this run with a warning.
      AiLogger.logWarning("timer", e);
    }
  }
}
