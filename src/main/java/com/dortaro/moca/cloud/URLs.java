package com.dortaro.moca.cloud;

import com.dortaro.moca.MOCA;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URLs of the MOCA cloud calls, all built on the configured base URL
 * (MOCAConfig.getCloudBaseURL()). Values are URL-encoded as UTF-8; a null query value leaves its
 * parameter out.
 */
public final class URLs {

    // prevent instantiations
    private URLs() {
    }

    /**
     * The configured base URL, without a trailing slash.
     */
    private static String base() {
        return MOCA.getConfig().getCloudBaseURL();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
            throw new IllegalStateException(e);
        }
    }

    /**
     * Appends "name=value" with the right separator, unless the value is null.
     */
    private static void appendParam(StringBuilder url, String name, String value) {
        if (value == null) {
            return;
        }
        url.append(url.indexOf("?") < 0 ? '?' : '&');
        url.append(name).append('=').append(encode(value));
    }

    /**
     * PUT target of one entity (instance or user), by its id.
     */
    public static String putEntityURL(String entityId) {
        // in a path segment a space must be %20, not the '+' of form encoding
        return base() + "/entities/" + encode(entityId).replace("+", "%20");
    }

    public static String postEventsURL() {
        return base() + "/events";
    }

    /**
     * @param digest digest of the cached proximity data, or null when nothing is cached; the
     *               cloud answers 304 when it is current.
     */
    public static String getProximityDataURL(String digest, String instanceId) {
        StringBuilder url = new StringBuilder(base()).append("/proximity");
        appendParam(url, "instance", instanceId);
        appendParam(url, "digest", digest);
        return url.toString();
    }

    public static String postRecoURL() {
        return base() + "/reco";
    }

    /**
     * @param userId the logged-in user, or null when nobody is logged in.
     */
    public static String getTagSyncURL(String digest, String instanceId, String userId) {
        StringBuilder url = new StringBuilder(base()).append("/tags");
        appendParam(url, "instance", instanceId);
        appendParam(url, "user", userId);
        appendParam(url, "digest", digest);
        return url.toString();
    }
}
