package com.dortaro.moca.utils;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.DisplayMetrics;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCACallback;
import com.dortaro.moca.MOCAException;
import com.dortaro.moca.permissions.PermissionManager;
import com.dortaro.moca.push.PushManager;
import com.dortaro.moca.utils.geo.GeoUtils;
import com.dortaro.moca.utils.logger.MLog;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The SystemInfo class provides static access to the main Android system info variables for
 * MOCA requests.
 */

public class SystemInfo {

  private static String countryCode = null;

  /**
   * The function gets the current timestamp in UTC.
   * @return Returns current timestamp in milliseconds.
   */

  public static long getTimestampNow() {
      return System.currentTimeMillis();
  }

  public static long getLocalTimestampNow() {
      TimeZone tz = TimeZone.getDefault();
      long ts = getTimestampNow();
      // getOffset includes daylight saving at that instant, e.g. UTC+1 with DST adds 7,200,000 ms.
      // The result is local wall-clock milliseconds, not a true epoch instant.
      return ts + tz.getOffset(ts);
  }

  /**
   * Get device model string in form e.g. Samsung Galaxy S5
   * @return device model string.
   */

  public static String getDeviceModel() {
      String manufacturer = Build.MANUFACTURER;
      String model = Build.MODEL;
      // The manufacturer prefix is not repeated: model "Pixel 3" from "Google" gives "Google Pixel
      // 3". The prefix check is case-sensitive.
      if (model.startsWith(manufacturer)) {
          return Strings.capitalize(model);
      } else {
          return Strings.capitalize(manufacturer) + " " + model;
      }
  }

  /**
   * Get device ID, taken from the Android ID setting.
   * @return Returns the Android ID, or null if it cannot be read.
   */

  public static String getDeviceId() {
      try {
          Context context = MOCA.getApplication();
          // Any failure, such as no application being set yet, gives null.
          return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
      } catch (Exception  e) {
          return null;
      }
  }

  /**
   * Get device type.
   * @return Returns device type string.
   */

  public static String getDeviceType() {
      return Strings.capitalizeAll(Build.MANUFACTURER);
  }

  /**
   * Get system name.
   * @return Returns system name.
   */

  public static String getSystemName() {
      return "Android";
  }

  /**
   * Get system version.
   * @return Returns system version.
   */

  public static String getSystemVersion() {
      return Build.VERSION.RELEASE;
  }

  /**
   * Get local timezone abbreviation.
   * @return Returns local timezone abbreviation.
   */

  public static String getLocalTimeZoneAbbreviation() {
      return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT, Locale.getDefault());
  }

  /**
   * Get local timezone name.
   * @return Returns local timezone name.
   */

  public static String getLocalTimeZoneName() {
      return TimeZone.getDefault().getID();
  }

  /**
   * Get user settings country.
   * @return Returns user settings country code.
   */

  public static String getSettingsCountry() {
      return Locale.getDefault().getCountry().toLowerCase();
  }

  /**
   * Get country code asynchronously. This requires a location tracking to happen.
   * @param callback This is the callback function with country code string parameter.
   */
  public static void getCurrentCountry(final MOCACallback<String> callback) {
      Runnable countryCodeTask = new Runnable() {
          @Override
          public void run() {
              getCurrentCountryBlocking(callback);
          }
      };
      // The callback runs on the AsyncTask background thread, not on the caller's thread.
      AsyncTask.execute(countryCodeTask);
  }

  /**
   * Get country code blocking call. This requires a location tracking to happen.
   * @param callback This is the callback function with country code string parameter.
   */
  public static void getCurrentCountryBlocking(final MOCACallback<String> callback) {
      Context app = MOCA.getApplication();
      Location loc = GeoUtils.getLastKnownLocationViaNetwork(app);
      if (loc == null) {
          callback.failure(new MOCAException(MOCAException.ErrorCode.VariableNotAvailable, "Last Location is not available"));
          return;
      }
      String countryCode = getCountryForLocation(loc);
      // An empty code counts as unavailable, the same as null.
      if (countryCode == null || countryCode.length() == 0) {
          callback.failure(new MOCAException(MOCAException.ErrorCode.VariableNotAvailable, "Country code currently not available"));
          return;
      }
      callback.success(countryCode);
  }

  @Nullable
  public static String getCountryForLocation(Location loc) {
      Address address = getAddressForLocation(loc);
      if (address != null) {
        return address.getCountryCode();
      } else {
          return null;
      }
  }

  @Nullable
  public static Address getAddressForLocation(Location loc) {
      Geocoder geocoder = new Geocoder(MOCA.getApplication());
      Address address = null;
      // Up to 10 results are requested, but only the first one is used.
      int maxResults = 10;
      try {
          List<Address> addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), maxResults);
          if (!addresses.isEmpty()) {
              address = addresses.get(0);
          }
      } catch (IOException ex) {
          // Geocoder I/O failures give null instead of an exception, the same as an empty result.
          address = null;
      }
      return address;
  }

  /**
   * Get user settings language.
   * @return Returns user settings language code.
   */

  public static String getLanguage() {
      return Locale.getDefault().getLanguage().toLowerCase();
  }

  /**
   * Get application name.
   * @return Returns application name.
   */

  public static String getAppName() {
      try {
          Context context = MOCA.getApplication();
          ApplicationInfo applicationInfo = context.getApplicationInfo();
          int stringId = applicationInfo.labelRes;
          // labelRes 0 means the label is a literal in nonLocalizedLabel. If that is null too, the
          // NullPointerException is caught below and "unknown" is returned.
          return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
      } catch (Exception e) {
          MLog.e("Cannot access app name", e.getMessage());
          MLog.d("", e);
          return "unknown";
      }
  }

  /**
   * Get application version. Same as versionName.
   * @return Returns application version.
   */

  public static String getAppVersion() {
      String version = "unknown";
      try {
          Context context = MOCA.getApplication();
          PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
          if (packageInfo.versionName != null) {
              return packageInfo.versionName;
          }
      } catch (PackageManager.NameNotFoundException e) { }
      return version;
  }

  /**
   * Get application bundle identifier.
   * @return Returns application bundle identifier.
   */

  public static String getAppBundleId() {
      Context context = MOCA.getApplication();
      return context.getPackageName();
  }

  /**
   * Get app vendor ID. Not yet supported on Android.
   * @return Returns vendor id.
   */

  public static String getAppVendorId() {
      return "unknown";
  }

  /** Push Provider. Google Play services is supported only. */
  public static String getPushProvider() {
      int playStatus;
	 try {
          playStatus = PlayServicesUtils.getPlayServicesStatus(MOCA.getApplication());
          switch (playStatus) {
              // Statuses 0 and 2 report "gcm" and any other status returns null; "none" is
              // returned only when the status check throws.
              case 0: // success
              case 2: // service version update required
                  return "gcm";
              default:
                  return null;
          }
      } catch (Throwable t) {
          // Suppress any exceptions at this method.
      }
      return "none";
  }

  /** User's device name. Same as Bluetooth device name.*/
  public static String getDeviceName() {
      return getLocalBluetoothName();
  }

  /**
   * Get local bluetooth name.
   * @return Returns local bluetooth name.
   */

  public static String getLocalBluetoothName() {
      try {
          BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
          return adapter != null ? adapter.getName() : null;
      } catch(Throwable t) {
          return null;
      }
  }

  /**
   * Carrier name if the SIM card is present on the device.
   */
  public static String getCarrierName() {
      Application application = MOCA.getApplication();
      // Any exception from either path falls back to "unknown".
      try {
          @SuppressWarnings("ConstantConditions")
          Context context = application;
          String operatorName = "unknown";
          // API 22 is LOLLIPOP_MR1, the level that the SubscriptionManager path requires.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
              operatorName = getCarrierNameAPI22(context);
          } else {
              operatorName = getCarrierNameBeforeAPI22(context);
          }
          return operatorName;
      } catch(Exception e) {
          return "unknown";
      }
  }

  @NonNull
  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
  private static String getCarrierNameAPI22(Context context) {
      // Without READ_PHONE_STATE the subscription list cannot be read, so this falls back to the
      // single-SIM telephony path.
      if (!PermissionManager.isPermitted(Manifest.permission.READ_PHONE_STATE)) {
          return getCarrierNameBeforeAPI22(context);
      } else {
          SubscriptionManager manager = SubscriptionManager.from(context);
          List<SubscriptionInfo> infoList = manager.getActiveSubscriptionInfoList();
          String carrierName = null;
          String delim = "";
          for (SubscriptionInfo info : infoList) {
              CharSequence operatorName = info.getCarrierName();
              // Several SIMs are joined with commas, e.g. "A,B". An empty list leaves the name
              // null, which becomes "unknown" below.
              carrierName = (carrierName != null ? carrierName : "") + delim + operatorName;
              delim = ",";
          }
          if (carrierName == null) {
              carrierName = "unknown";
          }
          return carrierName;
      }
  }

  @NonNull
  private static String getCarrierNameBeforeAPI22(Context context) {
      TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      String carrierName = null;
      if (manager != null) {
          int simState = manager.getSimState();
          switch (simState) {
              case TelephonyManager.SIM_STATE_READY:
                  carrierName = manager.getSimOperatorName();
                  break;
              default:
                  // Any SIM state other than ready returns this fixed marker rather than
                  // "unknown".
                  return "SIM ABSENT OR NOT READY";
          }
      }
      if (carrierName == null) {
          carrierName = "unknown";
      }
      return carrierName;
  }

  public static String getCarrierCountry() {
      Context application = MOCA.getApplication();
      String countryCode = "unknown";
      try {
          TelephonyManager manager = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
          // getSimCountryIso may return an empty string, which is passed through unchanged.
          countryCode = manager != null ? manager.getSimCountryIso() : "unknown";
          return countryCode;
      } catch(Throwable t) {
          return countryCode;
      }
  }

  public static String getCurrentNetworkName() {
      Context application = MOCA.getApplication();
      String networkName = "unknown";
      try {
          TelephonyManager manager = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
          networkName = manager != null ? manager.getNetworkOperatorName() : "unknown";
          return networkName;
      } catch(Throwable t) {
          return networkName;
      }
  }

  public static String getCurrentNetworkCountry() {
      Context application = MOCA.getApplication();
      String networkCountry = "unknown";
      try {
          TelephonyManager manager = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
          networkCountry = manager != null ? manager.getNetworkCountryIso() : "unknown";
          return networkCountry;
      } catch(Throwable t) {
          return networkCountry;
      }
  }

  public static String getLocationStatus() {
      String locationStatus = "enabledAlways";
      Context context = MOCA.getApplication();
      PackageManager pm = context.getPackageManager();
      // Outside a binder call, getCallingUid is this process's own uid, so this checks the app's
      // own permissions.
      String pkgName = pm.getNameForUid(Binder.getCallingUid());
      int hasCoarsePerm = pm.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION,pkgName);
      int hasFinePerm = pm.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,pkgName);
      // The status is "denied" only when both permissions are missing; either one alone counts as
      // "enabledAlways".
      if (hasCoarsePerm != PackageManager.PERMISSION_GRANTED && hasFinePerm != PackageManager.PERMISSION_GRANTED) {
          locationStatus = "denied";
      }
      return locationStatus;
  }

  /**
   * Currently always returns enabled always.
   * @return Location status - "enabledAlways" is returned
   */
  public static String getLocationStatusEnabled() {
      return "enabledAlways";
  }

  /** Push status as reported by the push manager. */
  public static String getPushStatus() {
      try {
          PushManager pm = MOCA.getLibContext().getPushManager();
          return pm.getPushStatus();
      } catch (Exception ex) {
          return "unknown";
      }
  }

  /** Wi-Fi access point name. Works only if Wifi is connected. */
  public static String getCurrentWifiName() {
      // Stays null when Wi-Fi is not connected or any call fails. The SSID may come back wrapped
      // in double quotes.
      String wifiName = null;
      Context context = MOCA.getApplication();
      try {
          ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
          if (connManager != null) {
              NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
              if (networkInfo != null && networkInfo.isConnected()) {
                  //noinspection ConstantConditions
                  WifiManager wifiManager = (WifiManager) context
                          .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                  if (wifiManager != null) {
                      WifiInfo info = wifiManager.getConnectionInfo();
                      if (info != null) {
                          wifiName = info.getSSID();
                      }
                  }
              }
          }
      } catch (Throwable t) {
          // Ignore any errors at this point.
      }
      return wifiName;
  }

  /**
   * Returns the name of the current connectivity.
   */
    @Deprecated
  public static String getCurrentConnectivity() {
      return NetworkUtils.getCurrentConnectivity().name();
  }

  /** Screen width in pixels. */
  public static Integer getScreenWidth() {
      // A boxed type, so null can signal that the metrics were unreadable.
      Integer result = null;
      try {
          Context context = MOCA.getApplication();
          DisplayMetrics dm = context.getResources().getDisplayMetrics();
          result = dm.widthPixels;
      } catch(Exception e) {
          // We ignore an exception at this point.
      }
      return result;
  }

  /** Screen height in pixels. */
  public static Integer getScreenHeight() {
      Integer result = null;
      try {
          Context context = MOCA.getApplication();
          DisplayMetrics dm = context.getResources().getDisplayMetrics();
          result = dm.heightPixels;
      } catch(Exception e) {
          // We ignore an exception at this point.
      }
      return result;
  }

  public static Double getScreenScale() {
      Double result = null;
      try {
          Context context = MOCA.getApplication();
          DisplayMetrics dm = context.getResources().getDisplayMetrics();
          float density = dm.density;
          // Density is the scale factor against 160 dpi, e.g. 3.0 on a 480 dpi screen.
          result = (double) density;
      } catch(Exception e) {
          // We ignore an exception at this point.
      }
      return result;
  }

  public static String getCurrentWifiIPAddress() {
      String result = "";
      try {
          Context context = MOCA.getApplication();
          //noinspection ConstantConditions
          WifiManager wm = (WifiManager) context.getApplicationContext()
                  .getSystemService(Context.WIFI_SERVICE);
          // formatIpAddress expects the little-endian int that WifiInfo returns. A missing
          // connection info throws, is caught, and leaves "".
          result = wm == null ? "" : Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
      } catch(Exception e) {
          // Ignore.
      }
      return result;
  }

}
