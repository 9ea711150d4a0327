package com.dortaro.moca.utils.reflection;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.dortaro.moca.utils.logger.MLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Compatibility wrappers for support library classes.
 */
public class MOCACompat {
    enum MinAppCompatVersion {
        KITKAT,
        MARSHMALLOW,
        UNKNOWN
    }

    /**
     * Wrapper for Marshmallow's {@link android.support.v4.content.ContextCompat}
     */
    public static class MOCAContextCompat {
        /**
         * Starts UNKNOWN. The first call probes ContextCompat by reflection and caches the
         * outcome, so later calls skip the lookup.
         */
        private static MinAppCompatVersion appCompatRevision = MinAppCompatVersion.UNKNOWN;

        /**
         * Returns the permission status for a given context.
         * @param ctx Android context.
         * @param permission Permission to lookup.
         * @return The permission status, granted when the support library has no
         * Marshmallow permission check, or -1 if the check failed.
         */
        public static int checkSelfPermission(@NonNull Context ctx, @NonNull String permission) {
            // -1 is returned only when the reflective call itself fails.
            int result = -1;
            if(appCompatRevision == MinAppCompatVersion.KITKAT) { // Quick call for KITKAT
                result = PackageManager.PERMISSION_GRANTED;
            } else if(appCompatRevision == MinAppCompatVersion.MARSHMALLOW) {
                result = ContextCompat.checkSelfPermission(ctx, permission);
            } else {
                try {
                    Method checkSelfPermissionMethod =
                            ContextCompat.class.getMethod("checkSelfPermission",
                                    Context.class,
                                    String.class
                            );
                    // This is cached before the invoke, so even if the invoke fails, later calls
                    // go straight to ContextCompat.
                    appCompatRevision = MinAppCompatVersion.MARSHMALLOW;
                    // The receiver is null because the method is static, and the boxed Integer
                    // result unboxes to int.
                    result = (int)checkSelfPermissionMethod.invoke(null,ctx, permission); // Because it is a static method.
                } catch (NoSuchMethodException e) { // Method does not exists(kikat)
                    // Without the method, every check reports granted, and that outcome is cached
                    // for all later calls.
                    appCompatRevision = MinAppCompatVersion.KITKAT;
                    result = PackageManager.PERMISSION_GRANTED;
                } catch (InvocationTargetException e) {
                    MLog.e("Cannot check permission %s: %s", permission, e.getMessage());
                    result = -1;
                } catch (IllegalAccessException e) {
                    MLog.e("Cannot check permissions for this app, %s", e.getMessage());
                    result = -1;
                }
            }

            return result;
        }
    }

}
