/*
 * Holds the single SDK-wide Logger, configured with the global tag "ai", the file suffix "ai" and
 * logcat output off; file logging follows the "ai.fileLog" property. The static helpers all write
 * through this one instance.
 */
package com.getui.ai.util;

import com.getui.gtc.base.GtcProvider;
import com.getui.gtc.base.log.Logger;

public final class AiLogger {
    public final Logger logger;

    private AiLogger() {
        logger = new Logger(GtcProvider.context());
        logger.setGlobalTag("ai");
        logger.setFileEnableProperty("ai.fileLog");
        logger.setLogcatEnable(false);
        logger.setLogFileNameSuffix("ai");
        logger.setStackOffset(1);
    }

    public static void logWarning(Throwable e) {
        LoggerHolder.getInstance().logger.w(e);
    }

    public static void logWarning(String message, Throwable e) {
        LoggerHolder.getInstance().logger.w(message, e);
    }

    public static void logError(String message, Throwable e) {
        LoggerHolder.getInstance().logger.e(message, e);
    }

    public static final class LoggerHolder {
        /**
         * The instance is built on the first access to LoggerHolder. GtcProvider.context() is read
         * at that moment, so it must already return a context.
         */
        private static final AiLogger INSTANCE = new AiLogger();

        public static AiLogger getInstance() {
            return INSTANCE;
        }
    }
}
