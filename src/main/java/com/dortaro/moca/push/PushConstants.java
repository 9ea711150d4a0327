package com.dortaro.moca.push;

import com.dortaro.moca.utils.SystemInfo;

/**
 * Constants in an interface are implicitly public static final. PushManager implements this
 * interface to use them unqualified.
 */
public interface PushConstants {

    // Whenever a push notification is clicked
    String ACTION_PUSH_CLICKED = "com.moca.push.ACTION_PUSH_RECEIVE";

    // Whenever a push notification is dismissed
    String ACTION_PUSH_DISMISSED = "com.moca.push.ACTION_PUSH_DISMISSED";

    // Whenever a push notification is received
    String ACTION_PUSH_RECEIVED = "com.moca.push.ACTION_PUSH_RECEIVED";

    /**
     * MOCA envelope key for push messages
     */
    String EXTRA_PUSH_MESSAGE = "com.moca.push.EXTRA_PUSH_MESSAGE";

    /**
     * Key for the notification content intent
     */
    String EXTRA_NOTIFICATION_CONTENT_INTENT = "com.moca.push.EXTRA_NOTIFICATION_CONTENT_INTENT";

    /**
     * Key for the notification dismiss intent
     */
    String EXTRA_NOTIFICATION_DISMISS_INTENT = "com.moca.push.EXTRA_NOTIFICATION_DISMISS_INTENT";

    /**
     * Key for the push url
     */

    String EXTRA_NOTIFICATION_URL = "com.moca.push.EXTRA_NOTIFICATION_URL";

    /**
     * Key for the notification identifier
     */
    String EXTRA_NOTIFICATION_ID = "com.moca.push.EXTRA_NOTIFICATION_ID";

    /**
     * Notification channel id used by the SDK for local notifications
     */
    String MOCA_LOCAL_NOTIFICATION_CHANNEL_ID = "com.moca.notificationChannel"
            + SystemInfo.getAppName();

    /**
     * Persistence key for latest received canonical IDs
     */
    String LAST_CANONICAL_PUSH_IDS_KEY = "com.moca.push.LAST_CANONICAL_IDS";

    /**
     * Intent actions of the GCM client; GcmPushReceiver matches incoming broadcasts against
     * RECEIVE.
     */
    String ACTION_GCM_PUSH_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    String ACTION_GCM_PUSH_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /**
     * The only two values getPushStatus returns.
     */
    String STATUS_ENABLED = "enabled";
    String STATUS_DISABLED = "disabled";
}
