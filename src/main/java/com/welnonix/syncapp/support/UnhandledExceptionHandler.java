/*
 * Logs any uncaught thread exception at fatal level, first with the thread's name, state and id,
 * then with the details formatted by Utilities.ExceptionLogger.
 */
package com.welnonix.syncapp.support;

import org.apache.log4j.Logger;

public class UnhandledExceptionHandler implements Thread.UncaughtExceptionHandler {
    private Logger logger = Logger.getLogger(getClass().getSimpleName());

    @Override
    public void uncaughtException(final Thread thread, final Throwable throwable) {
        logger.fatal(String.format("UNHANDLED EXCEPTION: Thread %s, State %s, ID %d", thread.getName(), thread.getState(), thread.getId()));
        logger.fatal(Utilities.ExceptionLogger(throwable));
    }
}
