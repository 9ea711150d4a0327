/*
 * Manages the GCM push lifecycle for the SDK. startGcm marks push as running and fetches a token
 * on a background task, and stopGcm deletes the token in the background and stops PushService. In
 * both cases the result is written to the Instance, which uploads it when it changed. Incoming GCM
 * bundles arrive through the static handleIncomingGcmMessage and must have a stored token and the
 * configured sender. They are then filtered for duplicates, expiry and segment before being run as
 * an admin command, a custom proximity action or a shown notification. The flags gcmRunning,
 * fUnregistering and waitingForPushTokenAfterRequested are updated by both the public calls and
 * the async tasks, and they drive getPushStatus.
 */
package com.dortaro.moca.push;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RestrictTo;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.iid.InstanceID;
import com.dortaro.moca.MOCA;
import com.dortaro.moca.core.Instance;
import com.dortaro.moca.utils.ManifestUtils;
import com.dortaro.moca.utils.PlayServicesUtils;
import com.dortaro.moca.utils.logger.MLog;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class PushManager implements PushConstants {

    /**
     * The host app's manifest must declare this permission for hasGcmPermission to pass.
     */
    public static final String GCM_PERMISSION = "com.google.android.c2dm.permission.RECEIVE";

    /**
     * Loaded once in the constructor, before any message can be checked against it. It decides
     * whether a non-empty canonical push ID is unique.
     */
    private final PushStore pushStore;
    private final MOCA.LibContext libContext;
    private final PushNotificationManager notificationManager;

    /*
     * Status
     */
    private boolean gcmRunning = false;
    /**
     * Set while a StopGcmTask is in flight. While it is set, startGcm refuses to start and stopGcm
     * launches no second deregistration. onFinishPushDeregistration clears it.
     */
    private boolean fUnregistering = false;
    /**
     * True from startGcm until updateLocalToken runs, so getPushStatus reports enabled while the
     * first token is still being fetched.
     */
    private boolean waitingForPushTokenAfterRequested = false;

    /**
     * Created by each startGcm, then executed and cleared by stopGcm. An AsyncTask instance can
     * execute only once, so each start needs a fresh one.
     */
    private StopGcmTask stopGcmTask;

    public PushManager(final MOCA.LibContext context) {
        libContext = context;
        pushStore = new PushStore();
        pushStore.loadSilent();
        notificationManager = new PushNotificationManager(context);
    }

    /* ****************************************************************************************** *
     * Push running and token management
     * ****************************************************************************************** */
    /**
     * Checks if GCM framework is available in this application and running environment
     */
    @SuppressWarnings({"RedundantIfStatement", "BooleanMethodIsAlwaysInverted"})
    public static boolean isGcmAvailable(final Context context) {
        try {
            // All three checks must pass. The && chain stops at the first one that fails, so a
            // later check's error log appears only once the earlier checks have passed.
            if (hasGcmLibraries(context) && hasGcmPermission(context)
                    && hasGcmSenderId()) {
                return true;
            }
            return false;
        } catch (final Exception e) {
            // Any exception thrown by the checks is logged and treated as GCM being unavailable.
            MLog.e("Unable to determine GCM availability. Assuming false.", e.getMessage());
        }
        return false;
    }

    private static boolean hasGcmLibraries(final Context context) {
        boolean result = false;
        if (!PlayServicesUtils.isGCMDependencyAvailable(context)) {
            MLog.e("Google Play services for GCM is unavailable.");
        } else {
            try {
                // Minimum accepted versionCode of the Play services package: an installed
                // versionCode of 8299999 fails and 8300000 passes.
                final int minVersionCode = 8300000;
                PackageInfo pi;
                pi = context.getPackageManager()
                        .getPackageInfo("com.google.android.gms", 0);
                if (pi.versionCode < minVersionCode) {
                    MLog.e("Google Play services GCM version is too old. GCM 8.3+ is required "
                            + "(found %s)", pi.versionName);
                } else {
                    result = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A missing Play services package leaves result false.
                MLog.e("GCM not available. Package com.google.android.gms not found", e);
            }
        }
        return result;
    }

    private static boolean hasGcmPermission(final Context context) {
        // The cast relies on getApplicationContext returning an Application instance.
        if (!ManifestUtils.hasPermissionDeclared((Application) context.getApplicationContext(),
                GCM_PERMISSION)) {
            MLog.e("%s is unknown to PackageManager. Note that an AVD emulator may not support GCM.",
                    GCM_PERMISSION);
            MLog.e("If you're running in an emulator, you need to install the appropriate image through the "
                    + "Android SDK and AVM manager. See http://developer.android.com/guide/google/gcm/ for further "
                    + "details.");
            return false;
        }
        return true;
    }

    private static boolean hasGcmSenderId() {
        final String senderId = MOCA.getConfig().getGcmSender();
        // A blank sender such as "   " counts as unset because it is trimmed before the length
        // check.
        if (senderId == null || senderId.trim().length() == 0) {
            MLog.e("Remote Push Service is active in the configuration, but the GCM Sender "
                    + "ID has not been set.");
            return false;
        }
        return true;
    }

    public void startGcm() {
        // The start is refused, not queued. The caller must call startGcm again after
        // onFinishPushDeregistration has cleared the flag.
        if (fUnregistering) {
            MLog.w("Can't start Push Service, service shutdown is in progress. Try again later.");
            return;
        }
        MLog.d("Request GCM push registration...");
        stopGcmTask = new StopGcmTask(libContext);
        waitingForPushTokenAfterRequested = true;
        // gcmRunning must be true before refreshToken is called, because refreshToken does nothing
        // otherwise.
        gcmRunning = true;
        refreshToken();
    }

    public void stopGcm() {
        // If a deregistration is already in progress, only gcmRunning is cleared and PushService
        // is not stopped again.
        if (!fUnregistering) {
            // stopGcmTask is null if startGcm was never called or stopGcm has already run. In that
            // case no token deletion starts, but PushService is still stopped.
            if (stopGcmTask != null) {
                fUnregistering = true;
                stopGcmTask.execute();
                // Cleared so that a second stopGcm cannot execute the same task again.
                stopGcmTask = null;
            }
            final Context context = libContext.getApplication();
            context.stopService(new Intent(context, PushService.class));
        }
        gcmRunning = false;
    }

    public boolean isGcmRunning() {
        return gcmRunning;
    }

    public void refreshToken() {
        if (gcmRunning) {
            MLog.d("PushManager: refresh GCM token");
            // A token is fetched only while running and when isGcmAvailable passes; otherwise the
            // call is a silent no-op.
            if (isGcmAvailable(libContext.getApplication())) {
                final RefreshPushTokenAsyncTask task = new RefreshPushTokenAsyncTask(libContext);
                task.execute();
            }
        }
    }

    /**
     * Called from the background thread of both async tasks, with the fetched token or with null
     * after deregistration. setPushToken reports whether the value changed, and only then is an
     * upload started, so fetching an identical token triggers no upload. The wait flag is cleared
     * in every case.
     */
    private void updateLocalToken(final String token) {
        final Instance instance = libContext.getInstance();
        if (instance.setPushToken(token)) {
            if (token == null) {
                MLog.d("Deleting token from MOCA Cloud");
            } else {
                MLog.d("Uploading changed push registration to cloud.");
            }
            instance.uploadAsync();
        }
        waitingForPushTokenAfterRequested = false;
    }

    public void handleGcmMessage(final android.os.Bundle data) {
        // Check we have a token
        if (this.libContext.getInstance().getProfile().getPushToken() == null) {
            MLog.e("Received intent from GCM without registering.");
        } else if (data == null) {
            MLog.e("Received intent from GCM without data.");
        } else {
            // Check if it's from our designated sender ID
            final String from = data.getString("from");
            final String gcmSenderId = libContext.getConfig().getGcmSender();
            // gcmSenderId is the receiver of equals, so a missing "from" simply fails the
            // comparison. The configured sender itself must be non-null here.
            if (!gcmSenderId.equals(from)) {
                MLog.i("Ignoring GCM message from sender: %s", from);
            } else {
                final String messageType = data.getString("message_type");
                // GCM sends this message type when pending messages were discarded. It carries a
                // count rather than content, so it is only logged.
                if ("deleted_messages".equals(messageType)) {
                    MLog.i("GCM deleted %s pending messages.", data.getString("total_deleted"));
                } else {
                    PushMessage pushMessage = new PushMessage(data);
                    processMessage(pushMessage);
                }
            }
        }
    }

    /**
     * The filters run in order: duplicate canonical ID, then expiry, then segment. Only a message
     * passing all three is dispatched, with command taking precedence over custom action and
     * custom action over notification. A message carrying both a command and an action therefore
     * only runs the command.
     */
    private void processMessage(final PushMessage pushMessage) {
        if (!isUniqueCanonicalId(pushMessage.getCanonicalPushId())) {
            MLog.i("Received a duplicate push with canonical ID: %s. Ignoring.",
                    pushMessage.getCanonicalPushId());
        } else if (pushMessage.isExpired()) {
            MLog.d("Received expired push message, ignoring.");
        } else if (!acceptSegment(pushMessage.getSegmentId())) {
            MLog.v("Skipping message for segment %s", pushMessage.getSegmentId());
        } else {
            if (pushMessage.isCommand()) {
                libContext.getAdmin().executeCommand(pushMessage.getCommand());
            } else if (pushMessage.isCustomAction()) {
                libContext.getProximityManager()
                        .handleActionFromRemotePushReceived(pushMessage.getAction());
            } else {
                notificationManager.showNotificationFromRemotePushAndBroadcast(pushMessage);
            }
        }
    }

    private boolean isUniqueCanonicalId(final String pushId) {
        // A missing or empty push ID is never treated as a duplicate. For any other ID, the push
        // store decides.
        return pushId == null || pushId.isEmpty() || pushStore.isUniqueCanonicalId(pushId);
    }

    private boolean acceptSegment(final String segmentId) {
        // A missing or empty segment means the message is processed on every device.
        return segmentId == null || segmentId.isEmpty()
                || libContext.getProximityManager().acceptSegmentId(segmentId);
    }

    public void handleMessageClicked(final Bundle bundle) {
        MLog.d("Handle push notification clicked");
        if (bundle == null) {
            MLog.w("Clicked message is null");
        } else {
            // add the user tracking event
            libContext.getTracker().trackPush(true, null, true,
                    libContext.getApplicationState());
            libContext.getProfileTracker().trackPushOpened(null);

            // try to get the action id of a local notification
            boolean urlHandled = false;
            // A local notification carries an action ID under this key, and that takes precedence.
            // Only when the ID is absent is a parcelled remote PushMessage looked up.
            final String actionId = bundle.getString("com.dortaro.moca.ui.ACTION_ID");
            if (actionId != null) {
                urlHandled = libContext.getProximityManager().
                        handleActionFromClickedLocalNotification(actionId);
            } else {
                // try to get push message as parcel
                PushMessage pushMessage = bundle.getParcelable(PushConstants.EXTRA_PUSH_MESSAGE);
                if (pushMessage != null) {
                    urlHandled = libContext.getProximityManager()
                            .handleActionFromClickedRemoteNotification(pushMessage.getAction());
                }
            }

            // When no action handled the click, the app's launcher intent is started. A package
            // without a launcher activity gets nothing.
            if (!urlHandled) {
                // open app
                final Application application = libContext.getApplication();
                final String packageName = application.getPackageName();
                final PackageManager packageManager = application.getPackageManager();

                final Intent intent = packageManager.getLaunchIntentForPackage(packageName);
                if (intent != null) {
                    application.startActivity(intent);
                }
            }
        }
    }

    public void handleMessageDismissed(final Bundle mocaEnvelope) {
    }

    public void showLocalNotificationWithExistingAction(final String actionId,
                                                        final String alert,
                                                        final boolean autoDismiss,
                                                        final String category,
                                                        final NotificationCompat.Style style) {
        // Delegates without checking any push state, so it works whether or not GCM is running.
        notificationManager.showLocalNotificationWithExistingAction(actionId, alert, autoDismiss,
                category, style);
    }

    /**
     * Returns the current push status in MOCA (either 'enabled' or 'disabled', depending on the
     * local push token of the Instance and if we're running GCM successfully)
     */
    public String getPushStatus() {
        // Right after startGcm with no stored token, the status is enabled because the wait flag
        // is set. After stopGcm it is disabled whatever token remains.
        final Instance instance = libContext.getInstance();
        return (this.isGcmRunning()
                && (instance.hasPushToken() || waitingForPushTokenAfterRequested))
                ? STATUS_ENABLED : STATUS_DISABLED;
    }

    /* ****************************************************************************************** *
     * Public static API
     * ****************************************************************************************** */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static void handleIncomingGcmMessage(final android.os.Bundle data) {
        // Static entry point used by the GCM receiver, which holds no PushManager. It resolves the
        // manager through the initialized SDK context.
        if (!MOCA.initialized()) {
            MLog.e("Can't handle incoming remote notification, MOCA SDK is not running");
        } else {
            final PushManager pushManager = MOCA.getLibContext().getPushManager();
            if (pushManager == null) {
                MLog.e("Can't handle incoming remote notification, PushManager not available");
            } else {
                pushManager.handleGcmMessage(data);
            }
        }
    }

    /* ****************************************************************************************** *
     * Internal stuff
     * ****************************************************************************************** */
    private void onFinishPushDeregistration() {
        // Runs on the main thread from onPostExecute, after the deletion succeeded or failed, so
        // that startGcm is allowed again.
        fUnregistering = false;
    }

    /**
     * Captures the push manager the context returns at construction, which happens inside
     * startGcm. The library context is held weakly, and the deletion is skipped if the context has
     * been collected.
     */
    protected static class StopGcmTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<MOCA.LibContext> libContextWeakReference;
        private final PushManager pushManager;

        StopGcmTask(@NonNull MOCA.LibContext context) {
            super();
            libContextWeakReference = new WeakReference<>(context);
            pushManager = context.getPushManager();
        }

        @Override
        protected Void doInBackground(final Void... params) {
            try {

                final MOCA.LibContext context = libContextWeakReference.get();
                if (context != null) {
                    final android.content.Context androidCtx = context.getApplication();
                    final String gcmSenderId = context.getGcmSender();
                    final InstanceID instanceID = InstanceID.getInstance(androidCtx);
                    // Deletes the "GCM"-scoped token for the configured sender. The local token is
                    // set to null only if this call succeeds, and that uploads the change when a
                    // token was stored.
                    instanceID.deleteToken(gcmSenderId, "GCM");

                    pushManager.updateLocalToken(null);
                    MLog.d("GCM token unregistered successfully");
                }
            } catch (final IOException ioe) {
                // On IOException the local token is kept, but onPostExecute still clears the
                // unregistering flag.
                MLog.e("There was an error unregistering device from GCM " + ioe);
                MLog.w("Error unregistering token from GCM. Reason: %s", ioe.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void aVoid) {
            pushManager.onFinishPushDeregistration();
        }
    }

    /**
     * Asynchronous task to update the GCM token associated with this particular instance. The task
     * will use the application context from libContext to obtain the GCM token asynchronously and
     * update the token of the Instance.
     * <p>
     * To start or stop reception of push messages use {@link PushManager#startGcm()} or
     * {@link PushManager#stopGcm()}
     */
    private static class RefreshPushTokenAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Held weakly so that a pending fetch does not keep the library context alive. If the
         * context is gone, the fetch is skipped.
         */
        private final WeakReference<MOCA.LibContext> libContextWeakReference;

        RefreshPushTokenAsyncTask(@NonNull MOCA.LibContext libContext) {
            super();
            libContextWeakReference = new WeakReference<>(libContext);
        }

        @Override
        protected Void doInBackground(final Void... params) {
            final MOCA.LibContext context = libContextWeakReference.get();
            if (context != null) {
                final PushManager pushManager = context.getPushManager();
                if (pushManager != null) {
                    try {
                        final InstanceID instanceID =
                                InstanceID.getInstance(context.getApplication());
                        // getToken is a blocking call, which is why it runs in doInBackground. It
                        // uses the same "GCM" scope that StopGcmTask deletes.
                        final String pushToken =
                                instanceID.getToken(context.getGcmSender(),
                                        "GCM", null);
                        MLog.i("GCM Push Token: %s", pushToken);
                        pushManager.updateLocalToken(pushToken);
                    } catch (final Exception ioe) {
                        // Any exception leaves the stored token unchanged and the wait flag set.
                        // getPushStatus therefore keeps reporting enabled while running, and a
                        // later refreshToken call retries.
                        MLog.e("Failed to obtain GCM push token, will try again later",
                                ioe.getMessage());
                    }
                }
            }
            return null;
        }
    }
}
