// Stand-in for the Polestar NAO indoor SDK's com.polestar.naosdk.api.external.NaoAlert: an alert configured on the NAO site, fired by a geofence.
package com.polestar.naosdk.api.external;

public class NaoAlert {
    private final String content;

    public NaoAlert(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
