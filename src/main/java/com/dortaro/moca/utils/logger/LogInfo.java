/*
 * Writes info, warning, error, exception and wtf calls to Android's Log, tagged with the MOCA
 * class's simple name, while debug, verbose and st do nothing. MLog installs it for level ordinal
 * 3. Unlike the other level loggers shown, TAG is protected, so subclasses can log under the same
 * tag.
 */
package com.dortaro.moca.utils.logger;

import android.util.Log;

import com.dortaro.moca.MOCA;

public class LogInfo implements MOCALogger {

    protected final static String TAG = MOCA.class.getSimpleName();

    @Override
    public void i(String message) {
        Log.i(TAG, message);
    }

    @Override
    public void i(String message, Object... args) {
        // String.format uses the default locale; a pattern that doesn't match args throws before
        // anything is logged.
        Log.i(TAG, String.format(message, args));
    }


    @Override
    public void w(String message, Object... args) {
        Log.w(TAG, String.format(message, args));
    }

    @Override
    public void w(String message) {
        Log.w(TAG, message);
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
        Log.e(TAG, String.format(message, args));
    }

    @Override
    public void e(String message) {
        Log.e(TAG, message);
    }

    @Override
    public void ex(String message, Exception ex) {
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
