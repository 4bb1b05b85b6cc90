/*
 * A Handler bound to its own newly started HandlerThread, which doubles as an Executor. Tasks run
 * serially in the order they were posted. Any Throwable thrown by a message or task is logged, and
 * the thread keeps running.
 */
package com.getui.ai.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.concurrent.Executor;

public final class AiHandler extends Handler implements Executor {

    public AiHandler(String name) {
        // Each instance starts a separate thread whose name carries the "AiHandler-" prefix.
        super(startThread("AiHandler-" + name).getLooper());
    }

    private static HandlerThread startThread(String name) {
        final HandlerThread thread = new HandlerThread(name);
        thread.start();
        return thread;
    }

    @Override
    public final void execute(Runnable command) {
        post(command);
    }

    public static Executor getExecutor() {
        return ExecutorHolder.INSTANCE;
    }

    /**
     * The shared executor is created on the first call to getExecutor(), through class
     * initialization of this holder.
     */
    static final class ExecutorHolder {
        static final AiHandler INSTANCE = new AiHandler("executor");
    }

    @Override
    public final void dispatchMessage(Message msg) {
        try {
            super.dispatchMessage(msg);
        } catch (Throwable thr) {
            AiLogger.logWarning("AiHandler dispatchMessage", thr);
        }
    }
}
