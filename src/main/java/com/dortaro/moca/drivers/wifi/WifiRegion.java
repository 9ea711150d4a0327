/*
 * Describes one Wi-Fi network to detect by id, SSID, BSSID and venue name, plus the minimum signal
 * strength that counts as a detection. Instances come only from Builder, since the constructor is
 * private. setRSSI is the only setter and stores the latest reading. WifiDriver treats a region as
 * entered when getRSSI() is at least getDetectionThreshold().
 */
package com.dortaro.moca.drivers.wifi;

public class WifiRegion {

    private String id;
    private final String ssid;
    private final String bssid;
    private final String venueName;
    private int detectionThreshold;
    /**
     * Stays 0 until setRSSI is called. With WifiDriver's default threshold of -100, a reading of
     * -70 passes because -70 >= -100.
     */
    private int rssi;

    private WifiRegion(String id, String ssid, String bssid, String venueName, int detectionThreshold) {
        this.id = id;
        this.ssid = ssid;
        this.bssid = bssid;
        this.venueName = venueName;
        this.detectionThreshold = detectionThreshold;
    }

    public String getSsid() {
        return ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public String getVenueName() {
        return venueName;
    }

    public String getId() {
        return id;
    }

    public void setRSSI(int RSSI) {
        this.rssi = RSSI;
    }

    public int getRSSI() {
        return rssi;
    }

    public int getDetectionThreshold() {
        return detectionThreshold;
    }

    public static class Builder {
        private String id;
        private String ssid;
        private String bssid;
        private String venueName;
        /**
         * Stays 0 if setMinDetectionThreshold is never called; string fields that are never set
         * stay null.
         */
        private int minDetectionThreshold;

        public Builder(String id) {
            this.id = id;
        }

        public Builder setBSSID(String bssid) {
            this.bssid = bssid;
            return this;
        }

        public Builder setSSID(String ssid) {
            this.ssid = ssid;
            return this;
        }

        public Builder setVenueName(String venueName) {
            this.venueName = venueName;
            return this;
        }

        public Builder setMinDetectionThreshold(int minDetectionThreshold) {
            this.minDetectionThreshold = minDetectionThreshold;
            return this;
        }

        public WifiRegion build() {
            return new WifiRegion(id, ssid, bssid, venueName, minDetectionThreshold);
        }

    }
}
