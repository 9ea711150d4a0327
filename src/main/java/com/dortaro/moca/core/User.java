package com.dortaro.moca.core;

import android.support.annotation.NonNull;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCACallback;
import com.dortaro.moca.MOCAException;
import com.dortaro.moca.MOCATag;
import com.dortaro.moca.MOCAUser;
import com.dortaro.moca.cloud.Cloud;
import com.dortaro.moca.history.Tag;
import com.dortaro.moca.trackers.EventTracker;
import com.dortaro.moca.utils.NetworkUtils;
import com.dortaro.moca.utils.logger.MLog;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * User representation
 * <ul>
 * <li> User has a set of custom properties, stored in the user profile.
 * <p/>
 * User code can set arbitrary properties with {@link User#setProperty(String, Object)} method.
 * <li> User can be logged in/out going through corresponding life-cycle stages
 * (see {@link User#login()} and {@link User#logout()})
 * <p/>
 * </ul>
 * User-level code accesses the property values with getters.
 * <p/>
 * Additionally to the property values user has a set of tags. User can access a tag value
 * with {@link #getTagValue(String)} and iterate over the tags with {@link #getTags()}.
 */
public class User implements MOCAUser {

    private final BaseProfile _profile;
    private boolean _loggedIn = false;
    private final String _userId;
    private final MOCA.LibContext _ctx;
    private final StorageManager _storage;
    private final EventTracker _tracker;

    public static User getOrCreateUser(@NonNull String userId, MOCA.LibContext ctx) {
        return new User(userId, ctx);
    }


    private User(@NonNull String userId, MOCA.LibContext ctx) {
        // The context is checked before any use. Storage and the tracker are required because the
        // profile load and login/logout depend on them.
        if (ctx == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        _ctx = ctx;
        _userId = userId;
        _storage = ctx.getStorageManager();
        if (_storage == null) {
            throw new IllegalArgumentException("Storage service must not be null");
        }
        _tracker = ctx.getTracker();
        if (_tracker == null) {
            throw new IllegalArgumentException("Event tracker must not be null");
        }

        _profile = getOrCreateUserProfile();
    }

    private BaseProfile getOrCreateUserProfile() {
        BaseProfile bp = new BaseProfile(_storage, _userId);
        boolean profileLoaded = false;
        try {
            // An IOException during loading is handled like a missing profile. The user then gets
            // fresh defaults, with session 0 and the current time as BIRTHDAY.
            profileLoaded = bp.load();
        } catch (IOException ioe) {
            MLog.e("Load user profile failed. Recovering...", ioe);
        }
        // Defaults are written only when nothing was loaded, so a stored profile keeps its session
        // count and first-run time.
        if (!profileLoaded) {
            createUserProfile(bp);
        }
        return bp;
    }

    private void createUserProfile(BaseProfile bp) {
        bp.setProperty(Dimension.TYPE, "user");
        bp.setProperty(Dimension.ENTITY_ID, _userId);
        bp.setProperty(Dimension.INSTANCE_ID, _ctx.getInstance().getId());
        bp.setProperty(Dimension.APP_KEY, MOCA.getAppKey());
        bp.setProperty(Dimension.BIRTHDAY, System.currentTimeMillis()); //NOTE - this is not a birth date. birthday  == first run time
        bp.setProperty(Dimension.SESSION, 0L);
        bp.setProperty(Dimension.LAST_SESSION_T, null);
        bp.updateAutoProperties();
    }

    @Override
    public String getId() {
        return _userId;
    }

    public long getSessionNumber() {
        return _profile.getLongProperty(Dimension.SESSION);
    }

    @Override
    public void setProperty(String propertyName, Object propertyValue) {
        _profile.setCustomProperty(propertyName, propertyValue);
    }

    /**
     * Returns the property value. If property is not defined null is returned.
     * @param propertyName property name
     * @return the property value or null
     */
    @Override
    public Object getProperty(String propertyName) {
        return _profile.getCustomProperty(propertyName);
    }

    @Override
    public Long getLongProperty(String propertyName) {
        Object val = getProperty(propertyName);
        // Any Number is accepted and narrowed, so a stored 3.9 comes back as 3.
        if (val != null && val instanceof Number) {
            return ((Number)val).longValue();
        }
        return null;
    }

    @Override
    public Integer getIntegerProperty(String propertyName) {
        Object val = getProperty(propertyName);
        if (val != null && val instanceof Number) {
            return ((Number)val).intValue();
        }
        return null;
    }

    @Override
    public String getStringProperty(String propertyName) {
        Object val = getProperty(propertyName);
        // Any non-null value is returned through toString, including numbers and booleans.
        if (val != null) {
            return val.toString();
        }
        return null;
    }

    @Override
    public Float getFloatProperty(String propertyName) {
        Object val = getProperty(propertyName);
        if (val != null && val instanceof Number) {
            return ((Number)val).floatValue();
        }
        return null;
    }

    @Override
    public Double getDoubleProperty(String propertyName) {
        Object val = getProperty(propertyName);
        if (val != null && val instanceof Number) {
            return ((Number)val).doubleValue();
        }
        return null;
    }

    @Override
    public Boolean getBoolProperty(String propertyName) {
        Object val = getProperty(propertyName);
        // Only real Boolean values qualify. The string "true" yields null here.
        if (val != null && val instanceof Boolean) {
            return ((Boolean)val).booleanValue();
        }
        return null;
    }

    @Override
    public Object[] getArrayProperty(String propertyName) {
        Object val = getProperty(propertyName);
        if (val != null && val.getClass().isArray()) {
            return (Object[])val;
        }
        return null;
    }

    @Override
    public String[] getStringArrayProperty(String propertyName){
        Object val = getProperty(propertyName);
        // Each element must be a String, because the copy into String[] rejects other element
        // types with ArrayStoreException.
        if (val != null && val.getClass().isArray()) {
            Object[] objectArray = (Object[])val;

            return Arrays.copyOf(objectArray, objectArray.length, String[].class);
        }
        return null;
    }

    /**
     * Returns the set of all defined custom property names
     */
    @Override
    public Set<String> propertySet() {
        return _profile.customPropertySet();
    }

    /**
     * Checks if property with the given name is defined for the profile
     * @param propertyName property name
     * @return true if the property is defined.
     */
    @Override
    public boolean containsProperty(String propertyName) {
        return _profile.containsCustomProperty(propertyName);
    }


    /**
     * User email property
     */
    @Override
    public String getEmail() {
        Object v = _profile.getCustomProperty(Dimension.USER_EMAIL.getName());
        return v != null ? v.toString() : null;
    }

    /**
     * User birth date property
     */
    @Override
    public Date getBirthDate() {
        Object bd = _profile.getCustomProperty(Dimension.USER_BIRTH_DATE.getName());
        // Only a Long counts as a birth date. setBirthDate stores epoch milliseconds in that form.
        if (bd instanceof Long) {
            long bdUtc = ((Long) bd).longValue();
            return new Date(bdUtc);
        }
        return null;
    }

    /**
     * Returns current login status
     * @return true if the user is logged in
     */
    @Override
    public boolean isLoggedIn() {
        return _loggedIn;
    }

    /**
     * Performs the login
     */
    public void login() {
        // A repeated login is ignored, so the session number and the login event are recorded once
        // per logged-in period.
        if (_loggedIn) return;

        // The login flag starts false for every new User. USER_LOGGED_IN below keeps it in the
        // profile, from which restoreLogin takes it back after a restart.
        _loggedIn = true;

        long nowT = System.currentTimeMillis();
        // Each login increments the stored session counter. A newly created profile starts at 0,
        // so its first login is session 1.
        long s = _profile.getLongProperty(Dimension.SESSION) + 1;
        _profile.setProperty(Dimension.SESSION, s);
        _profile.setProperty(Dimension.LAST_SESSION_T, nowT); //used in logout
        _profile.setProperty(Dimension.USER_LOGGED_IN, true);

        _tracker.trackUserLogin(this);
    }

    /**
     * Takes back the login kept in the profile, after a restart: no new session, no login event.
     */
    void restoreLogin() {
        _loggedIn = Boolean.TRUE.equals(_profile.getProperty(Dimension.USER_LOGGED_IN.getName()));
    }

    /**
     * Performs the logout
     */
    @Override
    public void logout() {
        // Logout only runs for a logged-in user: logged in on this object or by restoreLogin.
        if (!_loggedIn) return;
        long nowT = System.currentTimeMillis();
        // Logout reads the start time that login stored. With no stored start, the duration is 0.
        // For example, a login at 1000 ms and a logout at 61000 ms report 60000 ms.
        Long lastSessionT = _profile.getLongProperty(Dimension.LAST_SESSION_T);

        Long sessionTimeSpentMs = 0L;
        if (lastSessionT != null) {
            sessionTimeSpentMs = nowT - lastSessionT;
        }

        // The instance's listeners hear of it first (onBeforeLogout), while the user is still
        // logged in.
        _ctx.getInstance().logout();

        _profile.setProperty(Dimension.USER_LOGGED_IN, false);
        _loggedIn = false;

        _tracker.trackUserLogout(this, sessionTimeSpentMs);
    }

    /**
     * Sets the user email address
     * @param emailAddress email address
     */
    @Override
    public void setEmail(String emailAddress) {
        _profile.setCustomProperty(Dimension.USER_EMAIL.getName(), emailAddress);
    }

    /**
     * Sets the user birth date
     */
    @Override
    public void setBirthDate(Date birthDate) {
        _profile.setCustomProperty(Dimension.USER_BIRTH_DATE.getName(), birthDate.getTime());
    }

    public Object getSymbolValue(String symbol) {
        if (symbol == null) {
            return null;
        }
        // Built-in profile properties are checked first, so they win over a custom property with
        // the same name.
        Object v = _profile.getProperty(symbol);
        if (v == null) {
            v = _profile.getCustomProperty(symbol);
        }
        return v;
    }

    public PropertyContainer serialize()
    {
        return _profile.serialize();
    }

    public JSONObject serializeAsJson()
    {
        return _profile.serializeAsJson();
    }

    @Override
    public void save(MOCACallback<MOCAUser> callback ) {

        // When offline, the callback receives the failure right away and no upload is attempted.
        // Otherwise the cloud upload reports the result through the same callback.
        if(!NetworkUtils.hasInternetConnection()){
            callback.failure(new MOCAException(MOCAException.ErrorCode.NoInternetConnection, "No internet connection available"));
            return;
        }
        MLog.d("Saving user profile to cloud...");
        MLog.d(_profile.toString());

        Cloud.get().uploadUser(this, callback);
    }

    public void updateCloudTags(List<Tag> cloudTags) {
        _profile.updateCloudTags(cloudTags);
    }

    public Object getTagValue(String subSymbol) {
        return _profile.getTagValue(subSymbol);
    }


    @Override
    public Set<MOCATag> getTags() {
        return _profile.getTags();
    }

    public Collection<String> getTagNames() {
        return _profile.getTagNames();
    }
}
