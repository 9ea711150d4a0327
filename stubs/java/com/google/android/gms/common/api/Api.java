// Stand-in for Google Play Services' com.google.android.gms.common.api.Api (play-services-base):
// names an API a GoogleApiClient is built for (e.g. LocationServices.API).
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
