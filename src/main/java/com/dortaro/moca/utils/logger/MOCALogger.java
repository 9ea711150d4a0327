/*
 * Contract that every level logger implements: each level has a plain overload and a String.format
 * overload, plus ex for exceptions, wtf with or without a throwable, and st, which takes no
 * message.
 */
package com.dortaro.moca.utils.logger;

public interface MOCALogger {

    void i(String message);

    void i(String message, Object... args);

    void d(String message);

    void d(String message, Object... args);

    void w(String message, Object... args);

    void w(String message);

    void v(String message);

    void v(String message, Object... args);

    void e(String message);

    void e(String message, Object... args);

    void ex(String message, Exception ex);

    void wtf(String message, Throwable t);

    void wtf(String message);

    void st();

}
