/*
 * Static facade that routes every logging call to one shared MOCALogger chosen from a
 * MOCALogLevel. setLogLevel stores the level and replaces the logger. The is...Enabled checks read
 * only the stored level, so they follow the enum's own rules rather than asking the logger. Until
 * setLogLevel is called, the level is Debug with a LogDebug logger. Both fields are plain statics
 * with no synchronization.
 */
package com.dortaro.moca.utils.logger;

import android.content.Context;

import com.dortaro.moca.MOCALogLevel;

public class MLog {

    private static MOCALogLevel _level = MOCALogLevel.Debug;

    private static MOCALogger logger = new LogDebug();

    public static MOCALogLevel getLogLevel() {
        return _level;
    }

    /**
     * Set the log level for the current session.
     */
    public static void setLogLevel(MOCALogLevel level, Context context) {
        // The context is used only for ordinal 7, where Log2File opens its file; other levels
        // ignore it.
        _level = level;
        // levels are selected by their position in MOCALogLevel
        switch (level.ordinal()) {
            case 1:
                logger = new LogError();
                break;
            case 2:
                logger = new LogWarning();
                break;
            case 3:
                logger = new LogInfo();
                break;
            case 4:
                logger = new LogDebug();
                break;
            case 5:
                logger = new LogVerbose();
                break;
            case 6:
                logger = new LogStackTrace();
                break;
            case 7:
                logger = new Log2File(context);
                break;
            // Ordinal 0 and any ordinal above 7 fall through to LogDisabled, so a constant
            // appended to MOCALogLevel would turn logging off.
            default:
                logger = new LogDisabled();
                break;
        }
    }

    public static boolean isVerboseEnabled() {
        return _level.isVerboseEnabled();
    }

    public static boolean isDebugEnabled() {
        return _level.isDebugEnabled();
    }

    public static boolean isInfoEnabled() {
        return _level.isInfoEnabled();
    }

    public static boolean isWarningEnabled() {
        return _level.isWarningEnabled();
    }

    public static boolean isErrorEnabled() {
        return _level.isErrorEnabled();
    }

    public static boolean isEnabled() {
        return _level.isEnabled();
    }

    public static boolean isOff() {
        return _level.isOff();
    }

    public static void i(String message) {
        logger.i(message);
    }

    public static void i(String message, Object... args) {
        logger.i(message, args);
    }

    public static void d(String message) {
        logger.d(message);
    }

    public static void d(String message, Object... args) {
        logger.d(message, args);
    }

    public static void v(String message) {
        logger.v(message);
    }

    public static void v(String message, Object... args) {
        logger.v(message, args);
    }

    public static void w(String message) {
        logger.w(message);
    }

    public static void w(String message, Object... args) {
        logger.w(message, args);
    }

    public static void e(String message) {
        logger.e(message);
    }

    public static void e(String message, Object... args) {
        logger.e(message, args);
    }

    /**
     * Logs the message unformatted with the exception as a throwable, as ex does.
     */
    public static void e(String message, Exception ex) {
        logger.ex(message, ex);
    }

    public static void ex(String message, Exception ex) {
        logger.ex(message, ex);
    }

    public static void st() {
        // Log2File.st reads a fixed stack depth that counts this method's frame, so callers should
        // reach it through this method.
        logger.st();
    }

    public static void wtf(String message, Throwable t) {
        logger.wtf(message, t);
    }

    public static void wtf(String message) {
        logger.wtf(message);
    }

}
