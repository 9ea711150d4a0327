/*
 * Remembers the last ten canonical message ids in the default SharedPreferences, so a repeated
 * push can be recognized. loadSilent restores the ids, and isUniqueCanonicalId checks one, records
 * it if new and saves; storage errors are logged, never thrown.
 */
package com.dortaro.moca.push;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.utils.logger.MLog;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

/**
 * Incapsulate logic to keep MOCA specific push data.
 */
public class PushStore {

    /**
     * Cap on remembered ids; once it is passed, the head of the queue is removed.
     */
    private static final int MAX_ITEMS = 10;

    /**
     * Holds the ids in insertion order; it stays empty until loadSilent runs.
     */
    private Queue<String> canonicalIds = new LinkedList<>();

    public void loadSilent() {
        // Before MOCA is initialized there is no application context for preferences, so the queue
        // in memory is left unchanged.
        if(!MOCA.initialized()){
            return;
        }
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MOCA.getApplicationContext());
            Set<String> canonicalIdsSet = prefs.getStringSet("com.moca.push.LAST_CANONICAL_IDS", new HashSet<>());
            canonicalIds = new LinkedList<>(canonicalIdsSet);
        } catch (Exception e) {
            MLog.w("Load push store failed. Reset store.", e);
            canonicalIds.clear();
        }
    }

    /**
     * Returns true and records the id the first time it is seen, false for a repeat; with ten ids
     * stored, an eleventh new id is added, size 11 passes the cap, the head is removed and ten
     * remain.
     */
    public boolean isUniqueCanonicalId(String canonicalId) {
        boolean answer;
        if(canonicalIds.contains(canonicalId)) {
            answer = false;
        } else {
            canonicalIds.add(canonicalId);
            while (canonicalIds.size() > MAX_ITEMS) {
                canonicalIds.remove();
            }
            // Saved only when a new id is added; a duplicate writes nothing.
            saveSilent();
            answer = true;
        }
        return answer;
    }

    private void saveSilent() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MOCA.getApplicationContext());
            prefs
                    .edit()
                    .putStringSet("com.moca.push.LAST_CANONICAL_IDS", new HashSet<>(canonicalIds))
                    .apply();
        } catch (Exception e) {
            MLog.w("Save push store failed. Ignore.", e);
        }
    }

}
