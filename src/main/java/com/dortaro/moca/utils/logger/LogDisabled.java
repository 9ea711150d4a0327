/*
 * Implements every MOCALogger method as an empty body, so nothing is logged at any level. MLog
 * installs it for ordinal 0 and any ordinal outside 1 to 7. Because String.format is never called,
 * a pattern that doesn't match its args causes no error here.
 */
package com.dortaro.moca.utils.logger;

import com.dortaro.moca.MOCA;

public class LogDisabled implements MOCALogger {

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
    }

    @Override
    public void e(String message) {
    }

    @Override
    public void ex(String message, Exception ex) {
    }

    @Override
    public void wtf(String message, Throwable t) {
    }

    @Override
    public void wtf(String message) {
    }

    @Override
    public void st() {
    }

}
