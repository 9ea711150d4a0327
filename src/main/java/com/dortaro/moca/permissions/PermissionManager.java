package com.dortaro.moca.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.utils.logger.MLog;
import com.dortaro.moca.utils.reflection.MOCACompat;

/**
 * Utility class that checks whether the user granted permissions,
 * assuming no permissions if the check cannot be done.
 */
public final class PermissionManager {

  /**
   * returns true if current user have granted ALL permissions in the passed array
   * @param permissions permissions to check
   * @return true only if user granted everything
   */
  public static boolean isPermitted(String[] permissions) {
    // Without a context, or when a check throws (a null array included), the result is false.
    Context ctx = MOCA.getApplicationContext();
    if (ctx != null) {
      try {
        // With a context, an empty array gives true because the loop never runs.
        for (String permission: permissions) {
          int granted = MOCACompat.MOCAContextCompat.checkSelfPermission(ctx, permission);
          if (granted != PackageManager.PERMISSION_GRANTED) {
            MLog.i("Permission " + permission + " not granted by user.");
            return false;
          }
        }
        return true;
      } catch (Exception e) {
        MLog.e("Check for user permissions failed. Assuming no permissions.", e);
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * return true if the current user has granted permission
   * @param permission permission to check
   * @return true only if user granted the permission
   */
  public static boolean isPermitted(String permission) {
    // Same fallback as the array version: no context or a failed check gives false.
    Context ctx = MOCA.getApplicationContext();
    if (ctx != null) {
      try {
        int granted = MOCACompat.MOCAContextCompat.checkSelfPermission(ctx, permission);
        if (granted != PackageManager.PERMISSION_GRANTED) {
          MLog.d("Permission " + permission + " not granted by user.");
          return false;
        }
        return true;
      } catch (Exception e) {
        MLog.e("Check for user permission '" + permission + "' failed. Assuming no permissions.", e);
      }
    }
    return false;
  }
}
