/*
 * Describes a device instance that carries properties, tags, segments, a session number and an
 * optional user. login returns a MOCAUser, save reports through a callback, and registered
 * listeners are told about login, logout and location changes.
 */
package com.dortaro.moca;

import android.location.Location;

import java.util.Date;
import java.util.List;
import java.util.Set;

public interface MOCAInstance extends MOCAPropertyContainer {
    public interface Listener {
        void onAfterLogin(MOCAInstance instance, MOCAUser user);

        void onBeforeLogout(MOCAInstance instance, MOCAUser user);

        void onLocationChanged(MOCAInstance instance, Location loc);
    }

    void save(MOCACallback<MOCAInstance> callback);

    String getId();

    MOCAUser getUser();

    Date getBirthDay();

    Set<MOCATag> getTags();

    List<String> getSegments();

    MOCAUser login(String userId);

    long getSessionNumber();

    void addTag(String tag);

    void addTag(String tag, String group);

    void removeTag(String tag);

    boolean containsTag(String tag);

    /**
     * The boxed Double lets an implementation return null for a tag, so check the result before
     * unboxing it.
     */
    Double getTagValue(String tagName);

    void removeListener(Listener listener);

    void addListener(Listener listener);
}
