package com.dortaro.moca.drivers.nao;

import android.support.annotation.Nullable;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.proximity.LocationProvider;
import com.dortaro.moca.proximity.Place;
import com.dortaro.moca.proximity.ProximityData;
import com.dortaro.moca.proximity.ProximityManager;
import com.dortaro.moca.utils.logger.MLog;
import com.dortaro.moca.utils.reflection.ClassUtils;

import java.util.List;

/**
 * Static helpers for the NAO indoor-location driver. The access key lives in a static field, so
 * every caller shares one cached value.
 */
public class NaoUtils {

    private static String accessKey;

    /**
     * Returns the NAO cloud access key.
     *
     * <p>
     * The key is taken from the {@link LocationProvider} of one of the places in the current
     * proximity data and cached once found.
     * </p>
     *
     * @return A valid NAO cloud api key, or null if none is available
     */
    @Nullable
    public static String getAccessKey() {
        MOCA.LibContext libCtx = (MOCA.LibContext) MOCA.getLibContext();
        ProximityManager proxMan = libCtx.getProximityManager();
        ProximityData proximityData = proxMan.getProximityData();
        return getAccessKey(proximityData);
    }

    /**
     * True only when both the NAO SDK handle class and the helper service class are present. The
     * check goes by class name, so this class needs no direct reference to them.
     */
    public static boolean isNaoAvailable() {
        return ClassUtils.existsClass("com.polestar.naosdk.api.external.NAOLocationHandle") &&
                ClassUtils.existsClass("com.dortaro.moca.drivers.nao.NaoHelperService");
    }

    @Nullable
    public static String getAccessKey(ProximityData data) {
        // Returns null before MOCA is initialized, even if a key is already cached.
        if (!MOCA.initialized()) {
            return null;
        }
        // An empty cached key counts as absent, so the places are searched again.
        if (NaoUtils.accessKey != null && !"".equals(NaoUtils.accessKey)) {
            return NaoUtils.accessKey;
        }
        List<Place> places = data.getPlaces();
        if (places == null) {
            return null;
        }
        // We can have multiple access keys
        String accessKey = null;
        // The first place whose provider has a non-null key wins and is cached. Places without a
        // provider are skipped. If no place has a key, the loop ends and null is returned.
        for (Place place : places) {
            LocationProvider locationProvider = place.getLocationProvider();
            if (locationProvider != null) {
                accessKey = locationProvider.getAccessKey();
                if (accessKey != null) {
                    if (NaoUtils.accessKey != null && !accessKey.equals(NaoUtils.accessKey)) {
                        MLog.w("Warning: Two or more different NAO Cloud keys found");
                    }
                    MLog.i("Nao Cloud Access Key: " + accessKey);
                    NaoUtils.accessKey = accessKey;
                    break;
                } else {
                    MLog.e("Check MOCA Place configuration. There is a place with indoor location enabled without Api key");
                }
            }
        }
        return accessKey;
    }

}
