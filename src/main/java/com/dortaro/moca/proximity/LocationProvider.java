/*
 * Holds the settings of a place's indoor-location or proximity provider, built either from
 * arguments or from a JSON object. In that object the access key, enabled flag and location type
 * are required, while the secret key and site id are optional. isValid checks the two fields the
 * rest of the code relies on.
 */
package com.dortaro.moca.proximity;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationProvider {
  public enum LocationType {
    Proximity, IndoorLocation
  }

  private static final String ACCESS_KEY = "accessKey";
  private static final String SECRET_KEY = "secretKey";
  private static final String SITE_ID = "siteId";
  private static final String LOCATION_TYPE = "locationType";
  private static final String ENABLED = "enabled";

  private boolean enabled = false;
  private String accessKey;
  private String secretKey;
  private String siteId;
  private LocationType locationType = LocationType.IndoorLocation;

  protected LocationProvider(@NonNull String accessKey, boolean enabled, LocationType type) {
      this.accessKey = accessKey;
      this.enabled = enabled;
      this.locationType = type;
  }

  /**
   * A missing required key throws JSONException. A locationType string that is not exactly the
   * name of an enum constant makes valueOf throw IllegalArgumentException.
   */
  protected LocationProvider(JSONObject jsonObject) throws JSONException {
    this.accessKey = jsonObject.getString(ACCESS_KEY);
    this.enabled = jsonObject.getBoolean(ENABLED);

    String locTypeString = jsonObject.getString(LOCATION_TYPE);
    locationType = LocationType.valueOf(locTypeString);

    secretKey = jsonObject.optString(SECRET_KEY);
    siteId = jsonObject.optString(SITE_ID);
  }

  /**
   * A null type can arrive through the first constructor or through setLocationType, so both
   * fields are checked.
   */
  public boolean isValid() {
    return accessKey != null && locationType != null;
  }

  public String getAccessKey() {
    return accessKey;
  }

  public String getSecretKey() {
    return secretKey;
  }

  public String getSiteId() {
    return siteId;
  }

  public LocationType getLocationType() {
    return locationType;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setSecretKey(String secretKey) {
    this.secretKey = secretKey;
  }

  public void setSiteId(String siteId) {
    this.siteId = siteId;
  }

  public void setLocationType(LocationType locationType) {
    this.locationType = locationType;
  }
}
