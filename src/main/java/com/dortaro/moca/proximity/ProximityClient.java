/*
 * Keeps the proximity data on the device in step with the cloud. On each update it loads the
 * cached copy once from shared preferences and asks the cloud for changes since that copy's
 * digest. Any new data is stored both in memory and back in the cache before it is handed to the
 * caller.
 */
package com.dortaro.moca.proximity;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCACallback;
import com.dortaro.moca.MOCAException;
import com.dortaro.moca.cloud.Cloud;
import com.dortaro.moca.utils.AndroidUtils;
import com.dortaro.moca.utils.logger.MLog;

import org.json.JSONException;
import org.json.JSONObject;
import org.msgpack.annotation.NotNullable;

public class ProximityClient {
  static final String MOCA_PROXIMITY_CACHE_DATA_JSON = "MOCA_PROXIMITY_CACHE_DATA_JSON";

  private MOCA.LibContext _context;
  private boolean _cacheLoaded = false;
  private ProximityData _local;

  protected ProximityClient(MOCA.LibContext context) {
    _context = context;
  }

  /**
   * When offline, the callback fails at once with NoInternetConnection and no request is made. The
   * cache is loaded before this check, so later getLocalData calls see it either way.
   */
  public void updateAndReturnLatestData(@NotNullable final MOCACallback<ProximityData> callback) {
    if (callback == null) {
      throw new IllegalArgumentException("Callback cannot be null");
    }
    MLog.d("Start sync proximity data...");
    ensureCache();
    if (_context.canTransmitData() == false) {
      MLog.i( "Sync: transmission not possible. Will try again later.");
      callback.failure(new MOCAException(MOCAException.ErrorCode.NoInternetConnection, "No internet connection available for this operation"));
    }
    else {
      Cloud.get().sync(getLastDigest(), new MOCACallback<ProximityData>() {
        @Override
        public void success(ProximityData data) {
          // A null result means nothing changed since the sent digest, so the in-memory copy is
          // returned instead; that copy can itself be null when no cache existed.
          if (data == null) {
            MLog.i("Sync: no changes.");
            data = _local;
          } else {
            MLog.i("Sync: proximity data updated.");
            setLocalData(data);
          }
          callback.success(data);
        }
        @Override
        public void failure(MOCAException e) {
          MLog.w("Sync error: Reason %s. Will try again later", e.getErrorCode().name());
          if (MLog.isVerboseEnabled()) {
            MLog.e("Sync failed", e);
          }
          callback.failure(e);
        }
      });
    }
  }

  public ProximityData getLocalData() {
    // Never returns null: without synced or cached data it gives a new empty ProximityData.
    return (_local != null ? _local : new ProximityData());
  }

  private void ensureCache() {
    // Runs at most once. A missing or unreadable cache still sets the flag, so the cache is not
    // read again.
    if (_cacheLoaded == false) {
      _local = readFromCache();
      _cacheLoaded = true;
    }
  }

  private ProximityData readFromCache() {
    ProximityData data = null;
    String jsonStr = AndroidUtils.getSharedStringPreference(_context.getApplication(), MOCA_PROXIMITY_CACHE_DATA_JSON, null);
    if (jsonStr != null) {
      try {
        JSONObject jsonObj = new JSONObject(jsonStr);
        data = new ProximityData(jsonObj);
      }
      catch (JSONException e) {
        MLog.e("Error reading JSON from proximity cache. Recover and continue.", e);
      }
    }
    return data;
  }

  private void setLocalData(ProximityData data) {
    _local = data;
    writeToCache(data);
  }

  private void writeToCache(ProximityData data)
  {
    AndroidUtils.putSharedPreference(_context.getApplication(), MOCA_PROXIMITY_CACHE_DATA_JSON, data.toJSONString());
  }

  private String getLastDigest() {
    // With no local data, a null digest is sent.
    return (_local != null ? _local.getDigest() : null);
  }
}
