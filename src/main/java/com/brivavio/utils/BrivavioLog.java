/*
 * Sends the library's log lines to android.util.Log under the one fixed tag HSIScanner, as debug
 * or error messages. It can also log the class and method of its own caller.
 */
package com.brivavio.utils;

import android.util.Log;

/**
 * Logs of the library, all under one tag.
 */
public class BrivavioLog
{
    private static final String TAG = "HSIScanner";

    /**
     * Logs the class and method that called it.
     */
    public static void trace()
    {
        // Index 0 of the stack trace is trace itself, so index 1 is the method that called it.
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.d(TAG, caller.getClassName() + "." + caller.getMethodName());
    }

    public static void d(String msg)
    {
        Log.d(TAG, msg);
    }

    public static void e(String msg)
    {
        Log.e(TAG, msg);
    }

    public static void e(Exception e)
    {
        Log.e(TAG, e.toString(), e);
    }
}
