// Stand-in for Google Play Services' com.google.android.gms.common.GoogleApiAvailability (play-services-base):
// the services of this stand-in are in the app's own class path, so they are always there.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * Answers as a device with up-to-date Play Services does: {@link ConnectionResult#SUCCESS}.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
