// Stand-in for the outside crash-report service, which is not served: it only writes the
// exception to the Android log.
package com.crash.reporting;

import android.util.Log;

public class CrashReporter {

    public static void logException(Throwable e) {
        Log.e("CrashReporter", "reported", e);
    }
}
