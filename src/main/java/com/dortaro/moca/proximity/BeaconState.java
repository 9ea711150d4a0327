package com.dortaro.moca.proximity;

import com.dortaro.moca.MOCAProximity;

/**
 * One ranging sample of a beacon, as reported by a driver: the beacon key it belongs to, the
 * estimated distance (accuracy, meters), the proximity band and the RSSI. -1 marks an unknown
 * accuracy or RSSI.
 */
public class BeaconState {
    private String _key;
    private double _accuracy = -1;
    private MOCAProximity _proximity = MOCAProximity.Unknown;
    private int _rssi = -1;

    public String getKey() {
        return _key;
    }

    public void setKey(String key) {
        _key = key;
    }

    public double getAccuracy() {
        return _accuracy;
    }

    public void setAccuracy(double accuracy) {
        _accuracy = accuracy;
    }

    public MOCAProximity getProximity() {
        return _proximity;
    }

    public void setProximity(MOCAProximity proximity) {
        _proximity = proximity;
    }

    public int getRssi() {
        return _rssi;
    }

    public void setRssi(int rssi) {
        _rssi = rssi;
    }

    @Override
    public String toString() {
        return "BeaconState {" + _key + ", " + _proximity + ", accuracy " + _accuracy + ", rssi " + _rssi + "}";
    }
}
