/*
 * Sends only error-level output to Android's Log, tagged with the MOCA class's simple name: e and
 * ex go to Log.e, wtf to Log.wtf, and the info, warning, debug, verbose and st methods are empty.
 * MLog installs it for level ordinal 1.
 */
package com.dortaro.moca.utils.logger;

import android.util.Log;

import com.dortaro.moca.MOCA;

public class LogError implements MOCALogger {

    private final static String TAG = MOCA.class.getSimpleName();

    @Override
    public void i(String message) {
    }

    @Override
    public void i(String message, Object... args) {
    }

    @Override
    public void w(String message, Object... args) {
    }

    @Override
    public void w(String message) {
    }

    @Override
    public void d(String message, Object... args) {
    }

    @Override
    public void d(String message) {
    }

    @Override
    public void v(String message, Object... args) {
    }

    @Override
    public void v(String message) {
    }

    @Override
    public void e(String message, Object... args) {
        // Formatting happens only in the methods that log, so args passed to the empty methods are
        // never checked against their pattern.
        Log.e(TAG, String.format(message, args));
    }

    @Override
    public void e(String message) {
        Log.e(TAG, message);
    }

    @Override
    public void ex(String message, Exception ex) {
        // The exception is passed as a throwable, so Log.e appends its stack trace to the entry.
        Log.e(TAG, message, ex);
    }

    @Override
    public void wtf(String message, Throwable t) {
        Log.wtf(TAG, message, t);
    }

    @Override
    public void wtf(String message) {
        Log.wtf(TAG, message);
    }

    @Override
    public void st() {
    }

}
