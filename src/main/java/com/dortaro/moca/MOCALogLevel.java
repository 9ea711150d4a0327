/*
 * Log levels ordered from Off to ToFile. Each isXEnabled check compares ordinals, so a level
 * enables itself and every level declared before it, down to Error.
 */
package com.dortaro.moca;

public enum MOCALogLevel {
    Off,
    Error,
    Warning,
    Info,
    Debug,
    Verbose,
    StackTrace,
    ToFile;

    /**
     * For example, ToFile (ordinal 7) >= StackTrace (6) is true, while Verbose (5) is false.
     * Reordering the constants changes every check.
     */
    public boolean isStackTraceEnabled() {
        return ordinal() >= StackTrace.ordinal();
    }

    public boolean isVerboseEnabled() {
        return ordinal() >= Verbose.ordinal();
    }

    public boolean isDebugEnabled() {
        return ordinal() >= Debug.ordinal();
    }

    public boolean isInfoEnabled() {
        return ordinal() >= Info.ordinal();
    }

    public boolean isWarningEnabled() {
        return ordinal() >= Warning.ordinal();
    }

    public boolean isErrorEnabled() {
        return ordinal() >= Error.ordinal();
    }

    /**
     * True for every constant except Off.
     */
    public boolean isEnabled() {
        return ordinal() > Off.ordinal();
    }

    public boolean isOff() {
        return ordinal() == Off.ordinal();
    }
}
