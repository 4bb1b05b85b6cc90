/*
 * Singleton DimSource that answers lookups by running the supplied callback, and performs
 * reflective method calls for callers. When logging is enabled, each reflective call is first
 * logged together with the stack that led to it.
 */
package com.getui.ai;

import com.getui.ai.util.AiLogger;
import com.getui.gtc.dim.DimCallback;
import com.getui.gtc.dim.DimSource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public class SdkSource extends DimSource {
  public static final SdkSource
    INSTANCE = new SdkSource();

  private boolean logEnable = false;

  private SdkSource() {
  }

  public <P, V> V get(
    P param,
    DimCallback<P, V> callback
  ) {
    // A null callback yields null rather than throwing.
    return callback != null ? callback.get(param) : null;
  }

  public int getFlags() {
    return 1;
  }

  public void setLogEnable(boolean logEnable) {
    this.logEnable = logEnable;
  }

  public <T> T invoke(
    Object object,
    Method method,
    Object... args
  ) throws InvocationTargetException, IllegalAccessException {
    if (logEnable) {
      try {
        // The Throwable is built but not thrown, so the warning log carries the call stack of the
        // reflective invocation.
        Throwable throwable = new Throwable(
          "AI invoke sys method: " + method + ", args: " + Arrays.toString(args));
        AiLogger.LoggerHolder.getInstance().logger.w(throwable);
      } catch (Throwable ignored) {}
    }
    return (T) method.invoke(object, args);
  }
}
