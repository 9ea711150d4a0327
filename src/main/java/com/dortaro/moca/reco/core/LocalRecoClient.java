/*
 * Keeps one user's recommendation list for one category, answers reads from that stored state and
 * refreshes it from the cloud. Tracking calls, location changes and updateAsync all go through
 * triggerUpdate, which either retries later through the timer when the manager forbids
 * transmission, or checks the UpdateMode and starts a Cloud request. A response replaces the
 * stored list and fires onRecoUpdated only when its items differ; a failure retries on the timer
 * for network or server errors and otherwise reports onRecoError. Reads pass the stored list
 * through the black, white and boost lists. After close the manager is null, so triggerUpdate and
 * triggerUpdateWithDelay do nothing.
 */
package com.dortaro.moca.reco.core;

import android.location.Location;
import android.os.AsyncTask;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCACallback;
import com.dortaro.moca.MOCAException;
import com.dortaro.moca.cloud.Cloud;
import com.dortaro.moca.reco.RecoClient;
import com.dortaro.moca.reco.RecoListener;
import com.dortaro.moca.reco.RecoMethod;
import com.dortaro.moca.reco.Recommendation;
import com.dortaro.moca.reco.rules.BlackList;
import com.dortaro.moca.reco.rules.BoostList;
import com.dortaro.moca.reco.rules.Filters;
import com.dortaro.moca.reco.rules.WhiteList;
import com.dortaro.moca.utils.geo.GeoHashUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LocalRecoClient implements RecoClient {
    /**
     * Ten minutes (600000 ms): the retry delay when data can't be sent or there is no connection,
     * and the upper bound of the random delay after a server error.
     */
    private static final long RETRY_TIMER_MS = 10 * 60 * 1000;

    private String userId;
    private String category;

    /**
     * Held weakly, so get() may return null; callers check it before notifying.
     */
    private WeakReference<RecoListener> listener;
    /**
     * Holds the settings, rule lists, event counter and stored list; replaced on a user change and
     * nulled by close.
     */
    private RecoState state;
    private RecoManager manager;
    private Location lastLocation;
    private Timer timer;
    /**
     * The one delayed update the timer may still run; scheduleUpdateTask cancels the previous one
     * before replacing it.
     */
    private TimerTask syncDataTask;
    /**
     * The cloud request in flight, if any; cancelled before a new request starts and on close.
     */
    private Cloud.RecoAsyncTask task;

    protected LocalRecoClient(RecoManager manager, String userId, String category) {
        this.manager = manager;
        this.userId = userId;
        this.category = category;
        // State and store are built from this user and category; onUserChanged rebuilds them for a
        // new login.
        this.state = new RecoState(new RecoStore(userId, category));
        // Starts as an empty reference so listener.get() can be called before setListener.
        this.listener = new WeakReference<RecoListener>(null);
        this.timer = new Timer();
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public String getCategory() {
        return category;
    }

    @Override
    public boolean isLoggedIn() {
        // A null user id is treated as not logged in.
        return userId != null;
    }

    @Override
    public BlackList getBlackList() {
        return state.getBlackList();
    }

    @Override
    public WhiteList getWhiteList() {
        return state.getWhiteList();
    }

    @Override
    public BoostList getBoostList() {
        return state.getBoostList();
    }

    @Override
    public int getMaxRecommendations() {
        return state.getMaxRecos();
    }

    @Override
    public void setMaxRecommendations(int maxResults) {
        state.setMaxRecos(maxResults);
    }

    @Override
    public int getMinUpdateInterval() {
        return state.getUpdateIntervalMs();
    }

    @Override
    public void setMinUpdateInterval(int intervalMs) {
        state.setUpdateIntervalMs(intervalMs);
    }

    @Override
    public Filters getFilters() {
        return state.getFilters();
    }

    @Override
    public RecoMethod getRecoMethod() {
        return state.getMethod();
    }

    @Override
    public void setRecoMethod(RecoMethod method) {
        state.setMethod(method);
    }

    @Override
    public void setListener(RecoListener listener) {
        this.listener = new WeakReference<RecoListener>(listener);
    }

    @Override
    public List<Recommendation> getRecommendations(int limit) {
        // Each read filters the stored list afresh; when every rule list is empty postProcess
        // returns the stored list itself.
        RecoList list = postProcess(state.getRecoList());
        return list.asList(limit);
    }

    @Override
    public void trackViewItem(String itemId, boolean recommended) {
        if (itemId == null || itemId.isEmpty()) {
            throw new IllegalArgumentException("invalid item id");
        }
        String verb = recommended ? "reco_view" : "search_view";
        MOCA.track(verb, category, itemId);
        // Recommended views weigh 10 and others 1, so a single recommended view reaches the
        // counter threshold of 10 in getNextUpdateAt.
        state.incEventCounter(recommended ? 10 : 1);
        // UpdateIfNecessary only starts a request once the interval from getNextUpdateAt has
        // passed.
        triggerUpdate(UpdateMode.UpdateIfNecessary);
    }

    @Override
    public void trackLikeItem(String itemId, boolean liked) {
        if (itemId == null || itemId.isEmpty()) {
            throw new IllegalArgumentException("invalid item id");
        }
        MOCA.track(liked ? "like" : "unlike", category, itemId);
        state.incEventCounter();
        triggerUpdate(UpdateMode.UpdateIfNecessary);
    }

    @Override
    public void trackBuyItem(String itemId, int count, double unitPrice, boolean recommended) {
        if (itemId == null || itemId.isEmpty()) {
            throw new IllegalArgumentException("invalid item id");
        }
        String verb = recommended ? "reco_buy" : "search_buy";
        // The purchase value is rounded to a whole number: 3 × 2.49 = 7.47 gives 7.
        long value = Math.round(count * unitPrice);
        MOCA.track(verb, category, itemId, value);
        state.incEventCounter(recommended ? 10 : 1);
        triggerUpdate(UpdateMode.UpdateIfNecessary);
    }

    @Override
    public void setResolve(boolean resolveNames) {
        state.setResolve(resolveNames);
    }

    @Override
    public void close() {
        // A null manager marks a closed client, so a second close does nothing.
        if (manager != null) {
            if (listener.get() != null) {
                // The listener is told before teardown, while getCategory still returns the
                // category.
                listener.get().onRecoClosed(this);
            }
            cancelPendingTask();
            // A cancelled Timer drops any scheduled retry and can't schedule again.
            timer.cancel();
            manager.onClientClosed(this);
            manager = null;
            listener = null;
            state = null;
            category = null;
            userId = null;
        }
    }

    public void onUserChanged(String loginId) {
        this.userId = loginId;
        // A new state for the new login, so lists, settings and the stored list of the previous
        // user are not carried over.
        state = new RecoState(new RecoStore(loginId, category));
        // ForceNow skips both the interval check and the pending-request check.
        triggerUpdate(UpdateMode.ForceNow);
        if (listener.get() != null) {
            listener.get().onUserChanged(this, loginId);
        }
    }

    public void onLocationChanged(Location location) {
        this.lastLocation = location;
        // A new position only matters while the location filter is on.
        if (getFilters().isLocationEnabled()) {
            triggerUpdate(UpdateMode.UpdateIfNecessary);
        }
    }

    @Override
    public void updateAsync() {
        // BeginNew starts a request unless the previous one is still running.
        triggerUpdate(UpdateMode.BeginNew);
    }

    private void triggerUpdate(UpdateMode mode) {
        if (manager != null) {
            // The delayed task later calls triggerUpdate again with the same mode, so the
            // permission check repeats every ten minutes until it passes.
            if (!manager.canTransmitData()) {
                triggerUpdateWithDelay(mode, RETRY_TIMER_MS);
            } else if (shouldUpdateNow(mode)) {
                beginUpdateNow();
            }
        }
    }

    private void triggerUpdateWithDelay(final UpdateMode mode, long delayMs) {
        if (manager != null && delayMs >= 0) {
            // purge removes cancelled tasks from the timer's queue.
            timer.purge();
            long requestedUpdateAt = System.currentTimeMillis() + delayMs;
            long delayedUpdateAt = 0;
            if (syncDataTask != null) {
                // Zero (not run yet, on Android) or a time not in the future (running or already
                // run, as when a firing task asks for its own retry) means none pending.
                delayedUpdateAt = syncDataTask.scheduledExecutionTime();
            }
            // A pending run earlier than the requested time is kept; otherwise the task is
            // replaced. Example: pending at now + 5 min, request for 10 min keeps it, request for
            // 1 min replaces it.
            if (delayedUpdateAt <= System.currentTimeMillis() || delayedUpdateAt > requestedUpdateAt) {
                scheduleUpdateTask(mode, delayMs);
            }
        }
    }

    private void scheduleUpdateTask(final UpdateMode mode, long delayMs) {
        // Cancel old scheduled task if there is one
        if (syncDataTask != null) {
            syncDataTask.cancel();
        }
        // Create the next sync task
        syncDataTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer's thread, not on the caller's.
                triggerUpdate(mode);
            }
        };
        timer.schedule(syncDataTask, delayMs);
    }

    private long getRandomTimer(long delayMs) {
        long max = delayMs;
        long min = 15000L;
        // Uniform between min and max: with RETRY_TIMER_MS this is 15000 + round(random × 585000),
        // from 15 s to 10 min, which spreads the retries over that range.
        return Math.round((Math.random() * (max - min))) + min;
    }

    public void beginUpdateNow() {
        final RecoRequest request = new RecoRequest();
        request.setUserId(getUserId());
        request.setMethod(getRecoMethod());
        request.setItemType(getCategory());
        request.setResolve(state.getResolve());
        // One extra item per blacklisted id, so that up to maxRecos can remain after postProcess
        // drops them: max 50 with 3 blacklisted ids asks for 53.
        request.setLimit(state.getMaxRecos() + state.getBlackList().size());
        request.setTimeFilter(getFilters().isTimeEnabled());
        // The location is sent as a geohash only when the filter is on and a position has arrived.
        if (getFilters().isLocationEnabled() && lastLocation != null) {
            request.setLocType("geohash");
            request.setLocValue(getLastGeoHash());
        }

        // Keeps at most one request in flight: a running one is cancelled before the new one
        // starts.
        cancelPendingTask();

        // The callback hands the request that produced the result on to processResponse or
        // processFailure.
        task = Cloud.get().getUserRecommendations(request, new MOCACallback<RecoResponse>() {
            @Override
            public void success(RecoResponse response) {
                processResponse(request, response);
            }

            @Override
            public void failure(MOCAException e) {
                processFailure(request, e);
            }
        });
    }

    private boolean hasPendingTask() {
        // A task that is pending or running, that is, not yet finished, counts as pending.
        return task != null && task.getStatus() != AsyncTask.Status.FINISHED;
    }

    private void cancelPendingTask() {
        if (hasPendingTask()) {
            try {
                // Any error from cancel is ignored; the reference is dropped either way.
                task.cancel(true);
            } catch (Throwable t) {
            }
            task = null;
        }
    }

    private String getLastGeoHash() {
        return lastLocation == null ? null : GeoHashUtils.encode(lastLocation.getLatitude(), lastLocation.getLongitude());
    }

    private boolean isSameUser(String userId) {
        // A response with no user id is accepted by any client; otherwise the ids must match, so a
        // logged-out client rejects a response that names a user.
        if (userId != null) {
            String currentId = getUserId();
            if (currentId == null && userId == null) {
                return true;
            }
            return !(currentId == null || !currentId.equals(userId));
        }
        return true;
    }

    /**
     * Set by forceSyncWithDelay and told of every later result before any listener, until
     * clearInternalSyncListener clears it.
     */
    private MOCACallback<?> managerSyncCallback;

    private void processResponse(RecoRequest request, RecoResponse response) {
        // only if manager wants to be notified
        if (managerSyncCallback != null) {
            // Only the outcome is passed on, with no payload.
            managerSyncCallback.success(null);
        }

        if (isSameUser(response.getUserId())) {
            RecoList newRecos = response.getItems();
            // RecoList.equals compares items only, so a response that differs only in updatedAt
            // raises no onRecoUpdated.
            if (!state.getRecoList().equals(newRecos)) {
                state.setRecoList(newRecos);
                if (listener.get() != null) {
                    listener.get().onRecoUpdated(this);
                }
            } else {
                // Mark the list as fresh
                state.getRecoList().setUpdatedAt(System.currentTimeMillis());
            }
        }
    }

    private RecoList postProcess(RecoList list) {
        BlackList blacks = state.getBlackList();
        WhiteList whites = state.getWhiteList();
        BoostList boosts = state.getBoostList();
        // With every rule list empty no copies are made and the stored list comes back unchanged.
        if (!blacks.isEmpty() || !whites.isEmpty() || !boosts.isEmpty()) {
            boolean hasWhites = whites.size() > 0;
            boolean hasBlacks = blacks.size() > 0;
            boolean hasBoosts = boosts.size() > 0;
            int boosted = 0;
            RecoList result = new RecoList(list.size());
            for (com.dortaro.moca.reco.core.RecoItem item : list) {
                String id = item.getItemId();
                // The blacklist wins over the whitelist, and a nonempty whitelist passes only its
                // own ids: whitelist {a} with blacklist {a} drops a.
                if ((hasBlacks && blacks.contains(item.getItemId()))
                        || (hasWhites && !whites.contains(id))) {
                    // Skip black listed items or not whitelisted items
                    continue;
                }
                // A copy, so a read never changes the stored list.
                RecoItem copy = new RecoItem();
                copy.setItemId(id);
                copy.setName(item.getName());
                copy.setScore(item.getScore());
                if (hasBoosts) {
                    Double boost = boosts.get(id);
                    if (boost != null) {
                        // Example: score 0.4 with boost 3.0 becomes 1.2.
                        copy.setScore(copy.getScore() * boost);
                        boosted++;
                    }
                }
                // forceAdd numbers kept items from 0 in order, so skipped items leave no gaps in
                // the indexes.
                result.forceAdd(copy);
            }

            if (boosted > 0) {
                // Only a boost can change the order, so the sort is skipped when nothing was
                // boosted.
                result.sortAndReindex();
            }
            return result;
        }
        return list;
    }

    private void processFailure(RecoRequest request, MOCAException e) {
        // only if manager wants to be notified
        if (managerSyncCallback != null) {
            managerSyncCallback.failure(e);
        }

        // No connection retries after ten minutes and a server error after a random 15 s to 10
        // min; any other code stops retrying and goes to the listener.
        switch (e.getErrorCode()) {
            case NoInternetConnection:
                triggerUpdateWithDelay(UpdateMode.BeginNew, RETRY_TIMER_MS);
                break;
            case HTTPServerError:
                // delay a random time
                triggerUpdateWithDelay(UpdateMode.BeginNew, getRandomTimer(RETRY_TIMER_MS));
                break;
            default:
                // do not retry, notify the listener
                if (listener.get() != null) {
                    listener.get().onRecoError(this, e.getMessage(), e);
                }
                break;
        }

    }

    private boolean shouldUpdateNow(UpdateMode mode) {
        boolean result = true;
        switch (mode) {
            case BeginNew:
                result = !hasPendingTask();
                break;
            case ForceNow:
                break;
            default:
                long now = System.currentTimeMillis();
                long nextUpdateAt = getNextUpdateAt();
                // Strictly before now; UpdateIfNecessary and any mode not listed above land here.
                result = nextUpdateAt < now; // NEXT < NOW
                break;
        }
        return result;
    }

    private long getNextUpdateAt() {
        // Set when the list was fetched or parsed, or refreshed by an unchanged response.
        long lastUpdatedAt = state.getRecoList().getUpdatedAt();
        int counter = state.getEventCounter();

        // Example: updated at T with an interval of 300000 ms gives a next update at T + 300000.
        long nextUpdateAt = lastUpdatedAt + state.getUpdateIntervalMs();
        if (counter >= 10) {
            // heavy use switches to the max update interval
            nextUpdateAt = lastUpdatedAt + state.getMaxUpdateIntervalMs();
        }
        return nextUpdateAt;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Internal Methods
    ///////////////////////////////////////////////////////////////////////////

    void scheduleSyncWithDelay(int delayMs) {
        // A delayed update that still has to pass the interval check when it fires.
        triggerUpdateWithDelay(UpdateMode.UpdateIfNecessary, delayMs);
    }

    void forceSyncWithDelay(int delayMs, MOCACallback<?> internalSyncCallback) {
        // ask manager to be notified before notifying any listener
        this.managerSyncCallback = internalSyncCallback;
        // ForceNow ignores the interval once the delay ends.
        triggerUpdateWithDelay(UpdateMode.ForceNow, delayMs);
    }

    void clearInternalSyncListener() {
        managerSyncCallback = null;
    }
}
