package com.dortaro.moca.utils;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dortaro.moca.utils.logger.MLog;

/**
 * Reads the application's own manifest through the PackageManager.
 */
public final class ManifestUtils {

    // prevent instantiations
    private ManifestUtils() {
    }

    /**
     * True when the manifest has a uses-permission for the permission; says nothing about whether
     * it is granted.
     */
    public static boolean hasPermissionDeclared(Application application, String permission) {
        try {
            PackageInfo info = application.getPackageManager().getPackageInfo(
                    application.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String requested : info.requestedPermissions) {
                    if (requested.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            MLog.e("Cannot read the manifest of " + application.getPackageName());
        }
        return false;
    }
}
