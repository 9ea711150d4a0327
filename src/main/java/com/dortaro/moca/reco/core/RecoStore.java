package com.dortaro.moca.reco.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.utils.logger.MLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Persistent key/value store of recommendation data. Each user id, and each user id and category,
 * gets its own SharedPreferences file, so data of different users and categories never mix.
 * Getters return private copies.
 */
public class RecoStore {

    private static final String PREFS_PREFIX = "com.moca.reco";
    private static final String KEY_CATEGORIES = "categories";

    private final SharedPreferences prefs;

    /**
     * Manager-level store of a user: holds the categories of the open clients.
     */
    public RecoStore(String userId) {
        this.prefs = open(PREFS_PREFIX + ":" + encode(userId));
    }

    /**
     * Client-level store of a user and category: lists, filters, settings and the last results.
     */
    public RecoStore(String userId, String category) {
        this.prefs = open(PREFS_PREFIX + ":" + encode(userId) + ":" + encode(category));
    }

    private static SharedPreferences open(String name) {
        return MOCA.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * URL-encodes a name part, so it holds no path separator and no ':' that would let two
     * user/category pairs share a file.
     */
    private static String encode(String part) {
        try {
            return URLEncoder.encode(String.valueOf(part), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public Set<String> getCategories() {
        return getStringSet(KEY_CATEGORIES);
    }

    /**
     * Saves a copy, since callers pass the live key set of their client map.
     */
    public void setCategories(Set<String> categories) {
        setStringSet(KEY_CATEGORIES, categories);
    }

    /**
     * A mutable copy, empty when nothing is stored.
     */
    public Set<String> getStringSet(String key) {
        return new HashSet<>(prefs.getStringSet(key, new HashSet<String>()));
    }

    public void setStringSet(String key, Set<String> values) {
        prefs.edit().putStringSet(key, new HashSet<>(values)).apply();
    }

    /**
     * A mutable copy, empty when nothing is stored. Kept as a JSON object of id to score.
     */
    public Map<String, Double> getScoreMap(String key) {
        Map<String, Double> map = new HashMap<>();
        String json = prefs.getString(key, null);
        if (json != null) {
            try {
                JSONObject o = new JSONObject(json);
                Iterator<String> ids = o.keys();
                while (ids.hasNext()) {
                    String id = ids.next();
                    map.put(id, o.getDouble(id));
                }
            } catch (JSONException e) {
                MLog.e("Invalid reco score map, key " + key, e);
            }
        }
        return map;
    }

    public void setScoreMap(String key, Map<String, Double> map) {
        try {
            JSONObject o = new JSONObject();
            for (Map.Entry<String, Double> entry : map.entrySet()) {
                o.put(entry.getKey(), entry.getValue().doubleValue());
            }
            prefs.edit().putString(key, o.toString()).apply();
        } catch (JSONException e) {
            MLog.e("Save reco score map failed, key " + key, e);
        }
    }

    public boolean getBoolProperty(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void setBoolProperty(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public String getStringProperty(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void setStringProperty(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public int getIntProperty(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public void setIntProperty(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    /**
     * Never null. With nothing stored, or unreadable data, the list is empty and its updatedAt is
     * 0, so the first UpdateIfNecessary is not postponed.
     */
    public RecoList loadRecoList(String key) {
        String json = prefs.getString(key, null);
        if (json != null) {
            try {
                return RecoList.parse(new JSONObject(json));
            } catch (JSONException e) {
                MLog.e("Invalid reco list, key " + key, e);
            }
        }
        RecoList list = new RecoList();
        list.setUpdatedAt(0);
        return list;
    }

    public void saveRecoList(String key, RecoList list) {
        try {
            prefs.edit().putString(key, list.toJsonString()).apply();
        } catch (JSONException e) {
            MLog.e("Save reco list failed, key " + key, e);
        }
    }
}
