// Stand-in for the Polestar NAO indoor SDK's com.polestar.naosdk.api.external.NAOSensorsListener: the device settings a NAO service handle needs the user to change.
package com.polestar.naosdk.api.external;

public interface NAOSensorsListener {
    void requiresCompassCalibration();
    void requiresWifiOn();
    void requiresBLEOn();
    void requiresLocationOn();
}
