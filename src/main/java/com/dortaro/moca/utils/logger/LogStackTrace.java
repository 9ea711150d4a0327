package com.dortaro.moca.utils.logger;

import android.util.Log;

/**
 * Emits every level under MOCA's simple class name, and st logs the calling frame.
 */
public class LogStackTrace extends LogVerbose {

    /**
     * Logs the frame that called the logging facade as "class-> method". Frames of the runtime
     * (Thread.getStackTrace, VMStack) and of this package are skipped, so the result does not
     * depend on how deep the runtime's own frames are.
     */
    @Override
    public void st() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        String loggerPackage = LogStackTrace.class.getPackage().getName() + ".";
        for (StackTraceElement element : stack) {
            String className = element.getClassName();
            if (className.startsWith(loggerPackage) || className.equals(Thread.class.getName())
                    || className.startsWith("dalvik.system.")) {
                continue;
            }
            Log.e(TAG, className + "-> " + element.getMethodName());
            return;
        }
    }
}
