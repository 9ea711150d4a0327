/*
 * Holds the settings and last results of one recommendation client in fields, each mirrored in a
 * RecoStore under its own key. The constructor reads every value back from the store, falling back
 * to the defaults below, and the list and filter objects are built over the same store and a key.
 * The setters write to the store only when the new value differs from the field, and most return
 * whether a write happened, so callers can react only to real changes.
 */
package com.dortaro.moca.reco.core;

import com.dortaro.moca.reco.RecoMethod;
import com.dortaro.moca.reco.rules.BlackList;
import com.dortaro.moca.reco.rules.BoostList;
import com.dortaro.moca.reco.rules.Filters;
import com.dortaro.moca.reco.rules.WhiteList;
import com.dortaro.moca.utils.logger.MLog;

/**
 * Manage the state of a RecoClient. This include storing
 * configurations, last results/metadata returned by
 * server and blacklisting content.
 * @hide
 */
public class RecoState {

    /**
     * Property keys within this client's RecoStore; renaming one makes values saved under the old
     * key unreadable and the defaults take over.
     */
    private static final String KEY_BLACK_LIST = "black-list";
    private static final String KEY_WHITE_LIST = "white-list";
    private static final String KEY_BOOST_LIST = "boost-list";
    private static final String KEY_FILTERS = "filters";
    private static final String KEY_RECO_LIST = "reco-list";
    private static final String KEY_RECO_METHOD = "reco-method";
    private static final String KEY_MAX_RECOS = "max-recos";
    private static final String KEY_UPDATE_INTERVAL_MS = "update-interval-ms";
    private static final String KEY_RESOLVE = "resolve";
    private static final String KEY_EVENT_COUNTER = "event-counter";

    /**
     * updateIntervalMs starts at the one-hour value; setUpdateIntervalMs raises anything below the
     * fifteen-minute value up to it.
     */
    public static final int DEFAULT_MIN_UPDATE_INTERVAL_MS = 60 * 60 * 1000; // 1 hour
    public static final int DEFAULT_MAX_UPDATE_INTERVAL_MS = 15 * 60 * 1000; // 15 minutes
    public static final int DEFAULT_UPDATE_INTERVAL_MS = DEFAULT_MIN_UPDATE_INTERVAL_MS;
    public static final RecoMethod DEFAULT_RECO_METHOD = RecoMethod.ItemSimilarity;
    public static final int DEFAULT_NUM_RECOS = 50;

    private final RecoStore store;

    private BlackList blackList;
    private WhiteList whiteList;
    private BoostList boostList;
    private Filters filters;
    private RecoMethod method = DEFAULT_RECO_METHOD;
    private int maxRecos = DEFAULT_NUM_RECOS;
    private int updateIntervalMs = DEFAULT_UPDATE_INTERVAL_MS;
    private RecoList recoList;
    private boolean resolve = false;
    private int eventCounter;

    /**
     * Every field is loaded here, so a new instance over the same store resumes the saved state.
     */
    public RecoState(RecoStore store) {
        this.store = store;
        this.blackList = new BlackList(new PersistentIdList(store, KEY_BLACK_LIST));
        this.whiteList = new WhiteList(new PersistentIdList(store, KEY_WHITE_LIST));
        this.boostList = new BoostList(new PersistentScoreMap(store, KEY_BOOST_LIST));
        this.filters = new PersistentFilters(store, KEY_FILTERS);
        this.recoList = store.loadRecoList(KEY_RECO_LIST);
        // The method is saved by its enum name; valueOf throws IllegalArgumentException if the
        // stored string matches no RecoMethod constant.
        this.method = RecoMethod.valueOf(store.getStringProperty(KEY_RECO_METHOD, DEFAULT_RECO_METHOD.name()));
        this.maxRecos = store.getIntProperty(KEY_MAX_RECOS, DEFAULT_NUM_RECOS);
        this.updateIntervalMs = store.getIntProperty(KEY_UPDATE_INTERVAL_MS, DEFAULT_UPDATE_INTERVAL_MS);
        this.eventCounter = store.getIntProperty(KEY_EVENT_COUNTER, 0);
        this.resolve = store.getBoolProperty(KEY_RESOLVE, false);
    }

    public BlackList getBlackList() {
        return blackList;
    }

    public WhiteList getWhiteList() {
        return whiteList;
    }

    public BoostList getBoostList() {
        return boostList;
    }

    public Filters getFilters() {
        return filters;
    }

    public RecoMethod getMethod() {
        return method;
    }

    /**
     * Returns true only when the method differs, and only then is the new name saved.
     */
    public boolean setMethod(RecoMethod method) {
        boolean changed = false;
        if(this.method != method) {
            this.method = method;
            this.store.setStringProperty(KEY_RECO_METHOD, this.method.name());
            changed = true;
        }
        return changed;
    }

    public int getMaxRecos() {
        return maxRecos;
    }

    public boolean setMaxRecos(int maxRecos) {
        boolean changed = false;
        // Zero or negative values are rejected before any comparison, so the stored value is left
        // as it was.
        if (maxRecos < 1) {
            throw new IllegalArgumentException("Max recos must be positive");
        }
        if (this.maxRecos != maxRecos) {
            this.maxRecos = maxRecos;
            this.store.setIntProperty(KEY_MAX_RECOS, maxRecos);
            changed = true;
        }
        return changed;
    }

    public int getUpdateIntervalMs() {
        return updateIntervalMs;
    }

    /**
     * The interval floor that setUpdateIntervalMs applies, fifteen minutes.
     */
    public int getMaxUpdateIntervalMs() {
        return DEFAULT_MAX_UPDATE_INTERVAL_MS;
    }

    public boolean setUpdateIntervalMs(int updateIntervalMs) {
        boolean changed = false;
        // Example: 300000 ms (five minutes) is below 900000, so 900000 is compared and stored
        // instead; if the field already holds 900000, the method returns false.
        if (updateIntervalMs < DEFAULT_MAX_UPDATE_INTERVAL_MS) {
            updateIntervalMs = DEFAULT_MAX_UPDATE_INTERVAL_MS;
            MLog.d("Reco updated interval truncated to %d ms", updateIntervalMs);
        }
        if (this.updateIntervalMs != updateIntervalMs) {
            this.updateIntervalMs = updateIntervalMs;
            this.store.setIntProperty(KEY_UPDATE_INTERVAL_MS, updateIntervalMs);
            changed = true;
        }
        return changed;
    }

    public RecoList getRecoList() {
        return recoList;
    }

    /**
     * Replaces the cached results and saves them only when they are not equal to the current list,
     * avoiding a store write on identical results.
     */
    public void setRecoList(RecoList recoList)
    {
        if (!this.recoList.equals(recoList)) {
            this.recoList = recoList;
            this.store.saveRecoList(KEY_RECO_LIST, recoList);
        }
    }

    public int getEventCounter() {
        return this.eventCounter;
    }

    public void incEventCounter() {
        this.incEventCounter(1);
    }

    /**
     * Every increment is written to the store at once, so the count survives a restart without a
     * separate save.
     */
    public void incEventCounter(int increment) {
        this.eventCounter += increment;
        this.store.setIntProperty(KEY_EVENT_COUNTER, this.eventCounter);
    }

    public void resetEventCounter() {
        this.eventCounter = 0;
        this.store.setIntProperty(KEY_EVENT_COUNTER, this.eventCounter);
    }

    public boolean getResolve() {
        return this.resolve;
    }

    /**
     * Unlike the other setters, this gives no changed flag; an unchanged value writes nothing.
     */
    public void setResolve(boolean resolveNames) {
        if (this.resolve != resolveNames) {
            this.resolve = resolveNames;
            this.store.setBoolProperty(KEY_RESOLVE, this.resolve);
        }
    }
}
