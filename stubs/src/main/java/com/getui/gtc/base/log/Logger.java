/*
 * Stand-in for the maker's base library (com.getui.gtc.*), which no registry serves: only the
 * members that the SDK calls.
 */
package com.getui.gtc.base.log;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Lines carry the tag and the calling method. They go to logcat when enabled, and are appended to
 * "&lt;suffix&gt;.log" in the app's files folder while the named system property is "true".
 */
public class Logger {
    private final Context context;
    private String globalTag = "";
    private String fileEnableProperty;
    private boolean logcatEnable = true;
    private String logFileNameSuffix = "gtc";
    private int stackOffset;

    public Logger(Context context) {
        this.context = context;
    }

    public void setGlobalTag(String globalTag) {
        this.globalTag = globalTag;
    }

    public void setFileEnableProperty(String fileEnableProperty) {
        this.fileEnableProperty = fileEnableProperty;
    }

    public void setLogcatEnable(boolean logcatEnable) {
        this.logcatEnable = logcatEnable;
    }

    public void setLogFileNameSuffix(String logFileNameSuffix) {
        this.logFileNameSuffix = logFileNameSuffix;
    }

    /** How many frames above the logging method the reported caller sits: 1 is its direct caller. */
    public void setStackOffset(int stackOffset) {
        this.stackOffset = stackOffset;
    }

    public void d(String message) {
        log(Log.DEBUG, message, null);
    }

    public void w(String message) {
        log(Log.WARN, message, null);
    }

    public void w(Throwable throwable) {
        log(Log.WARN, null, throwable);
    }

    public void w(String message, Throwable throwable) {
        log(Log.WARN, message, throwable);
    }

    public void e(String message) {
        log(Log.ERROR, message, null);
    }

    public void e(Throwable throwable) {
        log(Log.ERROR, null, throwable);
    }

    public void e(String message, Throwable throwable) {
        log(Log.ERROR, message, throwable);
    }

    private void log(int priority, String message, Throwable throwable) {
        StringBuilder line = new StringBuilder("[").append(caller()).append("] ");
        if (message != null) {
            line.append(message);
        }
        if (throwable != null) {
            line.append(message != null ? "\n" : "").append(Log.getStackTraceString(throwable));
        }
        if (logcatEnable) {
            Log.println(priority, globalTag, line.toString());
        }
        if (fileEnableProperty != null && Boolean.getBoolean(fileEnableProperty) && context != null) {
            File file = new File(context.getFilesDir(), logFileNameSuffix + ".log");
            synchronized (Logger.class) {
                try (Writer writer = new FileWriter(file, true)) {
                    writer.write(System.currentTimeMillis() + " " + "VDIWE".charAt(priority - Log.VERBOSE)
                            + "/" + globalTag + ": " + line + "\n");
                } catch (IOException ignored) {
                    // a log line that cannot be written is dropped
                }
            }
        }
    }

    private String caller() {
        // frame 0 is caller(), 1 log(), 2 the public d/w/e method
        StackTraceElement[] stack = new Throwable().getStackTrace();
        int index = Math.min(2 + Math.max(stackOffset, 1), stack.length - 1);
        StackTraceElement frame = stack[index];
        String className = frame.getClassName();
        return className.substring(className.lastIndexOf('.') + 1) + "." + frame.getMethodName();
    }
}
