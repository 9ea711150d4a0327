// Stand-in for the Polestar NAO indoor SDK's com.polestar.naosdk.api.external.NAOException: thrown when the NAO services cannot be reached.
package com.polestar.naosdk.api.external;

public class NAOException extends Exception {
    public NAOException(String message) {
        super(message);
    }
}
