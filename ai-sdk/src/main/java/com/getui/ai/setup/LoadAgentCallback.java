/*
 * Wraps a LoadAgentTask's user callback so that AgentController's loading flag is cleared before
 * the result is passed on, for success and failure alike.
 */
package com.getui.ai.setup;

import com.getui.ai.Callback;

final class LoadAgentCallback
  implements Callback<String> {
  final LoadAgentTask task;

  LoadAgentCallback(LoadAgentTask task) {
    this.task = task;
  }

  @Override
  public final void onFailure(Throwable exception) {
    AgentController.loadingAgent.set(false);
    task.callback.onFailure(exception);
  }

  @Override
  public final void onResponse(String result) {
    AgentController.loadingAgent.set(false);
    task.callback.onResponse(result);
  }
}
