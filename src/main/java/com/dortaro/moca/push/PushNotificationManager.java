/*
 * Builds and posts the SDK's push notifications, both local ones tied to an existing action and
 * ones made from remote push messages. The constructor prepares state that every later call uses:
 * on Android O and above it registers one high-importance channel, and it resolves the small icon
 * from the launcher icon or the "moca.CUSTOM_PUSH_ICON" property. Both paths wrap a broadcast to
 * MOCAPushReceiver in a PendingIntent, build through createNotification, post through the system
 * NotificationManager and record the display with the profile tracker. Remote messages are also
 * announced through an app-scoped broadcast.
 */
package com.dortaro.moca.push;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAConfig;
import com.dortaro.moca.MOCAInstance;
import com.dortaro.moca.core.Dimension;
import com.dortaro.moca.core.Instance;
import com.dortaro.moca.core.MOCAContext;
import com.dortaro.moca.trackers.ProfileTracker;
import com.dortaro.moca.utils.Strings;
import com.dortaro.moca.utils.SystemInfo;
import com.dortaro.moca.utils.logger.MLog;

import java.util.Locale;
import java.util.UUID;

public class PushNotificationManager {

    private final Application application;
    private final MOCAInstance instance;
    private final MOCAConfig config;

    private final ProfileTracker profileTracker;

    private int pushIcon;

    /**
     * The id is a fixed prefix plus the app name; every notification built on O and above is
     * posted to this one channel.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "com.elnoro.mocasdk" + SystemInfo.getAppName();

    protected PushNotificationManager(MOCAContext context) {
        this.application = context.getApplication();
        this.instance = context.getInstance();
        this.config = context.getConfig();

        this.profileTracker = context.getProfileTracker();

        // Channels exist only from API 26; below that, sound, vibration and lights are set on each
        // notification in createNotificationPreOreo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        // Starts from the application's launcher icon; loadCustomPushIcon overwrites it only when
        // the property resolves to a usable value.
        pushIcon = application.getApplicationInfo().icon;
        String iconValue = config.getCustomProperty("moca.CUSTOM_PUSH_ICON");
        loadCustomPushIcon(iconValue);
    }

    /**
     * The system service may be null; each caller checks for that and skips posting.
     */
    private NotificationManager getSystemNotificationManager() {
        return (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        NotificationManager manager = getSystemNotificationManager();
        if (manager == null) {
            MLog.e("Cannot create notification channel. Manager not available.");
            return;
        }

        // The user-visible name of the channel.
        final String name = SystemInfo.getAppName();
        // The user-visible description of the channel.
        final String description = "Channel description";
        final int importance = NotificationManager.IMPORTANCE_HIGH;
        // Android keeps the first settings registered for a channel id, so the vibration chosen
        // here from the config at first creation is not changed when later runs have a different
        // setting.
        NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
        mChannel.setDescription(description);
        mChannel.enableLights(true);

        if (config.isPushVibrateEnabled()) {
            // The pattern alternates delay and on/off times in milliseconds: start at once,
            // vibrate 1000, pause 500, vibrate 1000.
            mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            mChannel.enableVibration(true);
        }
        manager.createNotificationChannel(mChannel);
    }

    /**
     * Show local push notification using an existing action.
     *
     * @param actionId existing action id
     * @param alert push text
     * @param autoDismiss whether the notification is dismissed when the user taps it
     * @param category action category, "promo" if null
     * @param style optional style to show additional data
     */
    public void showLocalNotificationWithExistingAction(String actionId, String alert, boolean autoDismiss,
                                                        String category, NotificationCompat.Style style) {

        NotificationManager manager = getSystemNotificationManager();
        if (manager == null) {
            return;
        }

        Intent intent;
        // The data URI carries the action id so intents for different actions are not equal; with
        // request code 0 and no flags, getBroadcast would otherwise return one shared
        // PendingIntent holding the first intent's extras.
        intent = new Intent(application, MOCAPushReceiver.class);
        intent.setData(Uri.parse("intent://moca/action/" + actionId));
        intent.setAction("com.moca.push.ACTION_PUSH_RECEIVE");
        if (actionId != null) {
            intent.putExtra("com.dortaro.moca.ui.ACTION_ID", actionId);
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                application, 0, intent, 0);

        String localCategory = category != null ? category : "promo";

        Notification notification = createNotification(
                pendingIntent, SystemInfo.getAppName(), alert, null,
                autoDismiss, style, localCategory);

        // The tag is the action id with the fixed id 0, so showing the same action again replaces
        // its earlier notification instead of adding another.
        manager.notify(actionId, 0, notification);
        // The display is counted only after posting; when the manager is missing the method has
        // already returned and nothing is tracked.
        profileTracker.trackPushDisplayed(actionId);
    }

    /**
     * The received-message broadcast goes out for every message, even one with no user text; a
     * notification is posted first only when hasUserMessage is true.
     */
    void showNotificationFromRemotePushAndBroadcast(PushMessage message) {
        Integer notificationId = null;

        if (message.hasUserMessage()) {
            notificationId = showNotificationForRemotePush(message);
        }

        String applicationPackage = MOCA.getPackageName();
        // The package, category and the MOCA permission passed to sendBroadcast limit delivery to
        // receivers in this app's own package that hold that permission.
        Intent receivedIntent = new Intent("com.moca.push.ACTION_PUSH_RECEIVED")
                .putExtra("com.moca.push.EXTRA_PUSH_MESSAGE", message)
                .addCategory(applicationPackage)
                .setPackage(applicationPackage);
        // The id stays null when no notification was posted, either because the message had no
        // user text or no NotificationManager was available, so receivers find this extra only for
        // shown notifications.
        if (notificationId != null) {
            receivedIntent.putExtra("com.moca.push.EXTRA_NOTIFICATION_ID", notificationId);
        }
        application.sendBroadcast(receivedIntent, MOCA.getMOCAPermission());
    }

    /**
     * Show notification for received remote push message.
     *
     * @param message received push message from MOCA server
     */
    private Integer showNotificationForRemotePush(PushMessage message) {
        NotificationManager manager = getSystemNotificationManager();
        Integer notificationId = null;
        if (manager != null) {
            // trackPushDisplayed counts the push once; that count is the id, posted under the
            // instance id as tag. Remote pushes therefore replace each other only if it repeats.
            profileTracker.trackPushDisplayed(null);
            // The long counter, defaulting to 0, is narrowed to an int for the notification id;
            // values beyond Integer.MAX_VALUE wrap.
            notificationId = (int) ((Instance) instance).getProfile().getLongProperty(Dimension.PUSH_DISPLAYED, 0L);
            Notification notification = createNotificationForRemotePush(message, notificationId);
            manager.notify(instance.getId(), notificationId, notification);
        } else {
            MLog.e("Cannot show remote notification, System service NotificationManager not available");
        }
        return notificationId;
    }

    private Notification createNotificationForRemotePush(PushMessage message, Integer notificationId) {
        // The click and delete intents carry the same message and id but different actions, so the
        // receiver can tell a tap from a swipe-away.
        Intent intent = createPushIntentForRemoteNotification("com.moca.push.ACTION_PUSH_RECEIVE", message, notificationId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(application, 0, intent, 0);

        String title;
        // A null or empty title falls back to the app name, so a push with title "" shows the
        // app's name.
        if (Strings.isEmpty(message.getTitle())) {
            title = SystemInfo.getAppName();
        } else {
            title = message.getTitle();
        }

        // Remote notifications always cancel on tap and take no style; the message's category is
        // passed through unchanged.
        Notification answer = createNotification(
                pendingIntent,
                title,
                message.getAlert(),
                message.getSubject(),
                true,
                null,
                message.getCategory());

        // Track dismissal of the notification
        Intent deleteIntent = createPushIntentForRemoteNotification("com.moca.push.ACTION_PUSH_DISMISSED", message, notificationId);
        // Assigned after build because createNotification takes no delete intent and passes null
        // to the O builder; this line is the only place a dismissal intent is attached.
        answer.deleteIntent = PendingIntent.getBroadcast(application, 0, deleteIntent, 0);
        return answer;
    }

    private boolean isInQuietTime() {
        return false;
    }

    private Intent createPushIntentForRemoteNotification(String action, PushMessage message, Integer notificationId) {
        // A random category makes each intent unequal under Intent.filterEquals, so each
        // PendingIntent made with request code 0 is separate and carries this message's extras
        // rather than an earlier notification's.
        return new Intent(application, MOCAPushReceiver.class)
                .setAction(action)
                .addCategory(UUID.randomUUID().toString())
                .putExtra("com.moca.push.EXTRA_PUSH_MESSAGE", message)
                .putExtra("com.moca.push.EXTRA_NOTIFICATION_ID", notificationId);
    }


    private Notification createNotification(@NonNull PendingIntent contentIntent,
                                            @NonNull String title,
                                            @NonNull String alert,
                                            @Nullable String subText,
                                            boolean autoDismiss,
                                            @Nullable NotificationCompat.Style style,
                                            @NonNull String category) {
        Notification answer;
        // On O and above the style argument is dropped and sound and vibration come from the
        // channel; below O they are set per notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            answer = createNotificationOreoOrGreater(title, alert, subText, category, autoDismiss, contentIntent, null);
        } else {
            answer = createNotificationPreOreo(contentIntent, title, alert, subText, autoDismiss, style, category);
        }

        return answer;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private Notification createNotificationOreoOrGreater(@NonNull CharSequence title, @NonNull CharSequence alert, @NonNull CharSequence subText,
                                                         @NonNull String category,
                                                         boolean autoDismiss, @NonNull PendingIntent contentIntent, @Nullable PendingIntent deleteIntent) {

        // The builder is bound to the shared channel, so importance, lights and vibration come
        // from createNotificationChannel, not from here.
        Notification.Builder builder = new Notification.Builder(application, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(alert)
                .setSubText(subText)
                .setAutoCancel(autoDismiss)
                .setSmallIcon(pushIcon)
                .setContentIntent(contentIntent)
                .setCategory(category);

        Notification answer = builder.build();
        // Only assigned when given; the callers here pass null and attach the delete intent
        // themselves afterwards.
        if (deleteIntent != null) {
            answer.deleteIntent = deleteIntent;
        }
        return answer;
    }

    private Notification createNotificationPreOreo(PendingIntent intent, String title, String alert, String subText, boolean autoDismiss, NotificationCompat.Style style,
                                                   @NonNull String category) {
        // Below O the default sound, vibration and lights are all requested first; the config
        // checks after build then remove what is turned off.
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder b = new NotificationCompat.Builder(application)
                .setContentTitle(title)
                .setContentText(alert)
                .setSubText(subText)
                .setContentIntent(intent)
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setSound(alarmSound)
                .setGroup(SystemInfo.getAppName())
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setTicker(getTicker(SystemInfo.getAppName()))
                .setUsesChronometer(false)
                .setSortKey(String.valueOf(System.currentTimeMillis()))
                .setCategory(category)
                .setStyle(style)
                .setAutoCancel(autoDismiss)
                .setLocalOnly(true)
                .setSmallIcon(pushIcon);

        Notification answer = b.build();

        // Both the field and the defaults bit are cleared, since the flag alone would still make
        // the system vibrate; with defaults DEFAULT_VIBRATE|DEFAULT_LIGHTS, 2|4 = 6, the mask
        // gives 6 & ~2 = 4, lights only.
        if (!config.isPushVibrateEnabled() || isInQuietTime()) {
            answer.vibrate = null;
            answer.defaults &= ~Notification.DEFAULT_VIBRATE;
        }
        // The sound comes from the explicit setSound URI, not the DEFAULT_SOUND bit, so nulling
        // answer.sound is what silences it.
        if (!config.isPushSoundEnabled() || isInQuietTime()) {
            answer.sound = null;
            answer.defaults &= ~Notification.DEFAULT_SOUND;
        }
        return answer;
    }

    /**
     * Picks the ticker text by the default locale's language code; for an app named Foo, "ca"
     * gives "Missatge de Foo" and "de" or any other unlisted code gives "Foo message".
     */
    private CharSequence getTicker(String appTicket) {
        CharSequence ticker;
        String language = Locale.getDefault().getLanguage();
        if (language == null) {
            language = "en";
        }
        switch (language) {
            case "es":
                ticker = "Mensaje de " + appTicket;
                break;
            case "ca":
                ticker = "Missatge de " + appTicket;
                break;
            case "fr":
                ticker = "Message du " + appTicket;
                break;
            default:
                ticker = appTicket + " message";
                break;
        }

        return ticker;
    }


    /**
     * Load custom push icon if defined. The application icon is kept if any problem occurs.
     *
     * @param iconValue icon identifier from application
     */
    private void loadCustomPushIcon(String iconValue) {
        // A null property keeps the launcher icon. A numeric value is used as a resource id as is;
        // any other text, such as a drawable name, falls through to a lookup by name.
        if (iconValue != null) {
            try {
                pushIcon = Integer.parseInt(iconValue);
            } catch (Exception ex) {
                loadFromPropertiesFileOrDefault(iconValue);
            }
        }
    }

    private void loadFromPropertiesFileOrDefault(String iconValue) {
        try {
            // Warn about icon names written in quotes
            if (iconValue.contains("\"") || iconValue.contains("'")) {
                MLog.e("Do not use quotation marks for the icon name in the MOCA.properties file");
            }

            // Looks the name up among the app's own drawables; getIdentifier returns 0 when no
            // such resource exists.
            int iconFromMOCAProperties = application
                    .getResources()
                    .getIdentifier(iconValue, "drawable", application.getPackageName());

            if (iconFromMOCAProperties != 0) {
                pushIcon = iconFromMOCAProperties;
            } else {
                // Throwing sends the not-found case into the same catch as lookup errors, so it is
                // logged and pushIcon keeps its earlier value.
                throw new IllegalArgumentException("Icon " + iconValue + " not found. Make sure the icon name is correct");
            }
        } catch (Exception ex) {
            MLog.e("Invalid custom icon identifier in %s property. \n %s", "moca.CUSTOM_PUSH_ICON", ex.getMessage());
        }
    }

}
