/*
 * Maps HTTP status codes to four retry outcomes and adds the MOCA request headers to either an
 * Apache HttpUriRequest or a java.net HttpURLConnection. HttpCall.Builder reads the timeout field
 * when it is constructed.
 */
package com.dortaro.moca.cloud;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.utils.logger.MLog;

import java.net.HttpURLConnection;

import org.apache.http.client.methods.HttpUriRequest;

public class HTTPs {
    /**
     * Not final, so a change reaches only builders created after it, since each Builder copies
     * this value in its constructor.
     */
    public static int CONNECTION_TIMEOUT_MS = 5000;

    public static HTTPs.StatusCode getStatusCode(int statusCode) {
        MLog.v("MOCA HTTP Status=" + statusCode);
        // Order matters here: 408 and 429 are tested before the 4xx range so that they retry. For
        // example, 204 gives Success, 304 SuccessNotModified, 404 ErrorAndNoRetry, 429
        // ErrorAndRetry, 503 ErrorAndRetry, 0 ErrorAndRetry, and 302 or 101 ErrorAndNoRetry.
        return statusCode >= 200 && statusCode < 300?HTTPs.StatusCode.Success:(statusCode == 0?HTTPs.StatusCode.ErrorAndRetry:(statusCode != 408 && statusCode != 429?(statusCode == 304?HTTPs.StatusCode.SuccessNotModified:(statusCode >= 400 && statusCode < 500?HTTPs.StatusCode.ErrorAndNoRetry:(statusCode >= 500 && statusCode < 600?HTTPs.StatusCode.ErrorAndRetry:HTTPs.StatusCode.ErrorAndNoRetry))):HTTPs.StatusCode.ErrorAndRetry));
    }

    public static void setMOCAHeaders(HttpUriRequest httpClient, String token) {
        httpClient.setHeader("X-MOCA-Application-Key", MOCA.getAppKey());
        httpClient.setHeader("X-MOCA-Payload-Token", token);
        httpClient.setHeader("X-MOCA-Payload-Codec", "mp");
    }

    public static void setMOCAHeaders(HttpURLConnection connection, String token) {
        connection.setRequestProperty("X-MOCA-Application-Key", MOCA.getAppKey());
        connection.setRequestProperty("X-MOCA-Payload-Token", token);
        connection.setRequestProperty("X-MOCA-Payload-Codec", "mp");
    }

    /**
     * Sends only the application key, without the token or codec headers.
     */
    public static void setMOCAHeaders(HttpUriRequest httpClient) {
        httpClient.setHeader("X-MOCA-Application-Key", MOCA.getAppKey());
    }

    public static enum StatusCode {
        Success,
        ErrorAndRetry,
        ErrorAndNoRetry,
        SuccessNotModified;

        private StatusCode() {
        }
    }
}
