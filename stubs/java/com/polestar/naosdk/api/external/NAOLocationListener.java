// Stand-in for the Polestar NAO indoor SDK's com.polestar.naosdk.api.external.NAOLocationListener: indoor positions and site events of a NAOLocationHandle.
package com.polestar.naosdk.api.external;

import android.location.Location;

public interface NAOLocationListener extends NAOErrorListener {
    void onLocationChanged(Location location);
    void onLocationStatusChanged(TNAOFIXSTATUS status);
    void onEnterSite(String siteName);
    void onExitSite(String siteName);
}
