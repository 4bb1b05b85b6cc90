/*
 * Network-change receiver started by AgentController. When the network comes back, it runs
 * register on the background executor unless init has already succeeded. It retries on connect and
 * timeout errors up to ConfigFetcher.regCountLimit extra times and only logs a final failure.
 */
package com.getui.ai.setup;

import android.content.Context;

import com.getui.ai.AiException;
import com.getui.ai.sync.ConfigFetcher;
import com.getui.ai.util.AiHandler;
import com.getui.ai.util.AiLogger;
import com.getui.ai.util.NetworkReceiver;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

public final class NetRestartReceiver
  extends NetworkReceiver {

  public NetRestartReceiver(Context context) {
    super(context);
  }

  @Override
  public final void onNetworkAvailable() {
    AiHandler.getExecutor().execute(new Runnable() {
      @Override
      public final void run() {
        try {
          AiLogger.LoggerHolder.getInstance().logger.d("checkRegister http restart because has network");
          // Once state is 2 a reconnect does nothing, so this path only re-registers while init
          // has not succeeded.
          if (AgentController.isInitialized()) {
            return;
          }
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
        } catch (Exception e) {
          // Errors are swallowed here: no callback is told, and only a warning is logged.
          AiLogger.logWarning("onNetAvailable reg", e);
        }
      }
    });
  }
}
