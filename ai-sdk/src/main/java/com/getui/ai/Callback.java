package com.getui.ai;

/**
 * Result listener for the SDK's asynchronous calls: failures arrive as a Throwable, successes as
 * the typed result.
 */
public interface Callback<T> {
  void onFailure(Throwable exception);
  void onResponse(T result);
}
