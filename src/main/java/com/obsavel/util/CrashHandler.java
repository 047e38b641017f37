/*
 * Wraps each uncaught exception in a RuntimeException that names its source, which by default is
 * the context's simple class name. It reports that wrapper to CrashReporter, then passes the
 * original exception on.
 */
package com.obsavel.util;

import android.content.Context;

import com.crash.reporting.CrashReporter;

/**
 * Reports an uncaught exception, then hands it on to the handler it replaced.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final String source;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context) {
        this(context, context.getClass().getSimpleName());
    }

    public CrashHandler(Context context, String source) {
        this.source = source;
        // This is fixed at construction, so the handler errors are passed on to is the default one
        // from before this handler was installed.
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        CrashReporter.logException(new RuntimeException("Uncaught in " + source, error));
        if (previous != null) previous.uncaughtException(thread, error);
    }
}
