// Stand-in for Google Play Services' com.google.android.gms.common.api.Result (play-services-base):
// the final result of an API call, carrying its Status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
