/*
 * Writes the core module's internal messages to the Android log at debug level, tagged EOCore.
 */
package com.ibm.eo.util;

import android.util.Log;

public final class LogInternal {

    private static final String TAG = "EOCore";

    private LogInternal() {
    }

    public static void log(final String message) {
        Log.d(TAG, message);
    }
}
