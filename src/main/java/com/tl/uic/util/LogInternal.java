/*
 * Sends library exceptions to the Android error log under the Tealeaf tag, with their stack trace.
 */
package com.tl.uic.util;

import android.util.Log;

public final class LogInternal {

    private static final String TAG = "Tealeaf";

    private LogInternal() {
    }

    public static void logException(final Exception exception, final String message) {
        Log.e(TAG, message, exception);
    }
}
