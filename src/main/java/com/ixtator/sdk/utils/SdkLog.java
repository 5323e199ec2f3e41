/*
 * Forwards info, debug and error messages, the last optionally with a throwable, to Android's Log
 * under the single tag DssSdk.
 */
package com.ixtator.sdk.utils;

import android.util.Log;

/**
 * The SDK's log, all under one tag.
 */
public class SdkLog {
    private static final String TAG = "DssSdk";

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
