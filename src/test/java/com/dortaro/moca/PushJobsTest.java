/*
 * Exercises remote push and remote admin end to end against a fake cloud, plus the push rules
 * underneath: message parsing, expiry, duplicate suppression and the auto-cancel flag. Each test
 * drives the library only through GCM-style broadcasts made by push(), notification taps made by
 * open() and public calls. It then polls the cloud's stored entities and events with waitFor,
 * because uploads run asynchronously. Listener calls are captured through record(), a dynamic
 * proxy that appends call names to a shared thread-safe list, and contains() turns that list into
 * a waitFor condition. enablePush() must run before any push is expected to show, since a message
 * arriving with no token is dropped.
 */
package com.dortaro.moca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;

import com.dortaro.moca.push.GcmTokenListener;
import com.dortaro.moca.push.PushMessage;
import com.dortaro.moca.push.PushService;
import com.dortaro.moca.push.PushStore;
import com.dortaro.moca.reco.RecoClient;
import com.dortaro.moca.reco.RecoListener;
import com.dortaro.moca.reco.core.RecoItem;
import com.elnoro.redgol.WebViewActivity;
import com.google.android.gms.iid.InstanceID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** Remote push and remote admin, and the push rules they rest on. */
public class PushJobsTest extends MocaTestCase {
    /**
     * The sender id every push() uses as "from"; the token lookups below pass the same value, so a
     * mismatch would break both delivery and the token assertions.
     */
    private static final String SENDER = "1047201120000";
    private static final String RECEIVED = "com.moca.push.ACTION_PUSH_RECEIVED";

    @Test
    public void remotePushGetsTokenShowsChecksOpensAndRoutesCustomActions() throws Exception {
        final String id = MOCA.getInstance().getId();
        // Without the Play services package installed the availability check fails, so enabling is
        // recorded but push stays unavailable until enablePush() installs it.
        MOCA.setRemotePushEnabled(true); // no Play services on the device yet: checked, push stays off
        assertFalse(MOCA.isRemotePushAvailable());
        // Sent before any token exists; it must not count toward the four notifications asserted
        // later.
        push("push_id", "p0", "alert", "Too early"); // no token yet: dropped
        final String token = enablePush();
        assertEquals(InstanceID.getInstance(app()).getToken(SENDER, "GCM", null), token);
        assertEquals("enabled", entity(id).get("pushStatus"));
        // Play services rotates the tokens: the listener fetches the new one and uploads it
        Robolectric.buildService(GcmTokenListener.class, new Intent(InstanceID_ACTION).putExtra("CMD", "RST"))
                .create().startCommand(0, 1);
        // The condition needs both parts: the uploaded token must differ from the first one and
        // equal the one InstanceID now returns, which proves the listener fetched and uploaded a
        // fresh token rather than re-sending the old one.
        waitFor("rotated token uploaded", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object uploaded = entity(id).get("push.token");
                return !token.equals(uploaded) && InstanceID.getInstance(app()).getToken(SENDER, "GCM", null).equals(uploaded);
            }
        });

        // Copy-on-write because listener calls may arrive on background threads while waitFor
        // reads the list.
        final List<String> calls = new CopyOnWriteArrayList<>();
        MOCA.getProximityService().setActionListener(record(MOCAProximityService.ActionListener.class, calls));
        // Segment membership arrives with the proximity data, so the segment-targeted pushes below
        // can only be judged after this fetch completes.
        assertTrue(MOCA.performFetchWithCallback(null)); // segments come with the proximity data
        waitFor("proximity data", new Callable<Boolean>() {
            public Boolean call() {
                return !MOCA.getProximityService().getPlaces().isEmpty();
            }
        });
        // Of the eleven messages below, only p1, p2, p6 and p7 reach the tray. p3 has another
        // sender, the deleted_messages notice is not a user push, the second p1 repeats an id, p4
        // expired a minute ago, p5 targets a segment not yet joined, and p8 and p9 are custom
        // actions handed to the app's listener.
        push("push_id", "p1", "alert", "Goal! 1-0", "title", "RedGol live");
        push("push_id", "p2", "message", "Kick-off at 20:00", "subject", "Liga");
        push("push_id", "p3", "alert", "Spam", "from", "666");                       // another sender
        push("message_type", "deleted_messages", "total_deleted", "3", "alert", "?"); // a GCM notice only
        push("push_id", "p1", "alert", "Goal! 1-0", "title", "RedGol live");        // duplicate
        push("push_id", "p4", "alert", "Old news", "expiration", String.valueOf(System.currentTimeMillis() / 1000 - 60));
        push("push_id", "p5", "alert", "Boots -20%", "com.moca.push.segment", "seg-boots"); // not in segment
        // Adding this tag is what the test relies on to put the instance into seg-boots, so the
        // otherwise identical p6 is shown where p5 was not.
        MOCA.getInstance().addTag("boots");
        push("push_id", "p6", "alert", "Boots -20%", "com.moca.push.segment", "seg-boots");
        push("push_id", "p7", "alert", "Watch live", "com.moca.push.action", "{\"@type\":\"UrlAction\",\"actionValue\":\"https://sportnews.example/live\"}");
        push("push_id", "p8", "com.moca.push.action", "{\"@type\":\"CustomAction\",\"actionValue\":\"open_scores\"}");
        push("push_id", "p9", "com.moca.push.action", "{\"@type\":\"CustomAction\",\"actionValue\":\"share_goal\"}");

        // Notification ids count up from 1 in display order, and the tag is the instance id, so
        // getNotification(id, n) picks them out.
        assertEquals(4, notifications().size());
        List<Notification> shown = new ArrayList<>();
        for (int n = 1; n <= 4; n++) {
            shown.add(notifications().getNotification(id, n)); // tagged with the instance id
        }
        assertEquals("RedGol live", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Goal! 1-0", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        // With no title field the expected default title is used, "message" stands in for "alert"
        // as the text, and "subject" becomes the sub text.
        assertEquals("RedGol", shown.get(1).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Kick-off at 20:00", shown.get(1).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Liga", shown.get(1).extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals("Boots -20%", shown.get(2).extras.getString(Notification.EXTRA_TEXT));
        List<String> broadcast = new ArrayList<>();
        // Each shown push is also broadcast with its message and notification id; the p1#1 style
        // string checks that both broadcast order and ids match the tray.
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            if (RECEIVED.equals(i.getAction())) {
                broadcast.add(i.<PushMessage>getParcelableExtra("com.moca.push.EXTRA_PUSH_MESSAGE").getCanonicalPushId()
                        + "#" + i.getExtras().get("com.moca.push.EXTRA_NOTIFICATION_ID"));
            }
        }
        assertEquals("[p1#1, p2#2, p6#3, p7#4]", broadcast.toString());
        assertEquals("[performCustomAction open_scores, performCustomAction share_goal]", calls.toString());

        // shown.get(0) carries no action, so tapping it starts the launcher activity, which is the
        // WebViewActivity asserted below.
        open(shown.get(0)); // no action: the launcher activity
        waitFor("launcher opened", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app()).peekNextStartedActivity() != null;
            }
        });
        assertEquals(WebViewActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        // shown.get(3) is p7, whose UrlAction is offered to the app's action listener; the proxy
        // returns true, and the expected openUrl entry is checked.
        open(shown.get(3)); // its action, the app's listener first
        waitFor("url action to the app's listener", contains(calls, "openUrl https://sportnews.example/live"));
        final MOCA.LibContext ctx = (MOCA.LibContext) MOCA.getLibContext();
        // Opens are stored locally first; forcing an upload lets the cloud receive the two _push
        // events asserted next.
        ctx.getStorageManager().uploadAsync();
        waitFor("opens tracked", new Callable<Boolean>() {
            public Boolean call() {
                return pushEvents().size() == 2;
            }
        });
        for (Map<String, Object> e : pushEvents()) {
            assertEquals("remote", e.get("push.origin"));
            assertEquals("1", String.valueOf(e.get("push.numOpened")));
        }

        // Disabling deletes the token, and the profile is expected to read "disabled" with no
        // token; p10 below must therefore leave the tray at four.
        MOCA.setRemotePushEnabled(false); // the token is deleted, the profile says so, pushes are dropped
        waitFor("token removed from the profile", new Callable<Boolean>() {
            public Boolean call() {
                return "disabled".equals(entity(id).get("pushStatus")) && entity(id).get("push.token") == null;
            }
        });
        // Totals match the run: four pushes displayed, and two opened through the taps above.
        assertEquals("4", String.valueOf(entity(id).get("push.displayed")));
        assertEquals("2", String.valueOf(entity(id).get("push.numOpened")));
        push("push_id", "p10", "alert", "After switch-off");
        assertEquals(4, notifications().size());
    }

    @Test
    public void remoteAdminCommandsTakeEffectAndUnknownOnesAreHarmless() throws Exception {
        // Location and Bluetooth permissions plus the BLE feature let the proximity and geo
        // commands actually start.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        final MOCA.LibContext ctx = (MOCA.LibContext) MOCA.getLibContext();
        final String id = MOCA.getInstance().getId();
        enablePush();
        final List<String> calls = new CopyOnWriteArrayList<>();
        MOCA.getProximityService().setEventListener(record(MOCAProximityService.EventListener.class, calls));

        // Each command arrives as a push with com.moca.push.cmd; push() idles the main looper, so
        // the switchboard status can be asserted right after.
        push("com.moca.push.cmd", "start_proximity");
        push("com.moca.push.cmd", "start_geo");
        assertEquals("running", ctx.switchboard().proximity().getStatusString());
        assertEquals("running", ctx.switchboard().geoTracking().getStatusString());
        waitFor("proximity data loaded", contains(calls, "didLoadedBeaconsData"));
        // Cleared so that the next didLoadedBeaconsData can only come from the sync command, not
        // from the earlier start.
        calls.clear();
        push("com.moca.push.cmd", "sync");
        waitFor("proximity data synced", contains(calls, "didLoadedBeaconsData"));
        push("com.moca.push.cmd", "stop_proximity");
        push("com.moca.push.cmd", "stop_geo");
        assertEquals("stopped", ctx.switchboard().proximity().getStatusString());
        assertEquals("stopped", ctx.switchboard().geoTracking().getStatusString());

        // An item event in "shirts" gives the cloud something to rank; it must be uploaded before
        // sync_reco, or the first recommendation could not be shirt-9.
        assertTrue(MOCA.track("reco_view", "shirts", "shirt-9")); // the cloud ranks from item events
        ctx.getStorageManager().uploadAsync();
        waitFor("item event uploaded", new Callable<Boolean>() {
            public Boolean call() {
                return !cloudEvents("reco_view").isEmpty();
            }
        });
        RecoClient shirts = MOCA.createRecoClient("shirts");
        RecoListener listener = record(RecoListener.class, calls);
        shirts.setListener(listener);
        push("com.moca.push.cmd", "sync_reco");
        waitFor("recommendations synced", contains(calls, "onRecoUpdated"));
        assertEquals("shirt-9", ((RecoItem) shirts.getRecommendations(5).get(0)).getItemId());

        MOCA.getInstance().setProperty("favTeam", "RedGol");
        push("com.moca.push.cmd", "upload");
        waitFor("instance uploaded", new Callable<Boolean>() {
            public Boolean call() {
                return String.valueOf(entity(id).get("custom")).contains("favTeam=RedGol");
            }
        });

        // Wi-Fi only keeps events on the device, so the stored count can be seen above zero before
        // reset_events clears it.
        MOCA.setWifiOnlyEnabled(true); // on mobile data: events stay on the device
        push("com.moca.push.cmd", "stop_tracking");
        // While tracking is stopped, track() returns false; after start_tracking it returns true
        // again.
        assertFalse(MOCA.track("while-stopped"));
        push("com.moca.push.cmd", "start_tracking");
        assertTrue(MOCA.track("before-reset"));
        waitFor("event stored", new Callable<Boolean>() {
            public Boolean call() {
                return ctx.getStorageManager().edit().countEvents() > 0;
            }
        });
        push("com.moca.push.cmd", "reset_events");
        assertEquals(0, ctx.getStorageManager().edit().countEvents());

        push("com.moca.push.cmd", "vibrate");
        // The vibrate command is expected to vibrate for 500 ms.
        assertEquals(500, shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // An unknown command and an empty one are still commands: neither shows a notification nor
        // changes event tracking.
        push("com.moca.push.cmd", "kick_off"); // unknown: ignored
        push("com.moca.push.cmd", "");
        assertEquals(0, notifications().size());
        assertEquals("running", ctx.switchboard().eventTracking().getStatusString());
        assertNotNull(listener);
    }

    @Test
    public void pushStopsWithNothingStartedOrAlreadyStoppedAndStartsAgain() {
        final MOCA.LibContext ctx = (MOCA.LibContext) MOCA.getLibContext();
        final String id = MOCA.getInstance().getId();
        // Stopping before anything was started must not throw; the second stopGcm below checks the
        // same for an already stopped manager.
        ctx.getPushManager().stopGcm(); // nothing started yet: nothing to deregister
        enablePush();
        MOCA.setRemotePushEnabled(false);
        waitFor("token removed from the profile", new Callable<Boolean>() {
            public Boolean call() {
                return entity(id).get("push.token") == null;
            }
        });
        // The deregistration finishes on the main thread, so the looper is drained before stopping
        // again.
        shadowOf(Looper.getMainLooper()).idle(); // the deregistration ends on the main thread
        ctx.getPushManager().stopGcm(); // stopped already
        // Enabling after a full stop must yield an uploaded token again.
        enablePush();
    }

    @Test
    public void localNotificationStaysOnTapUnlessAutoDismissed() {
        final MOCA.LibContext ctx = (MOCA.LibContext) MOCA.getLibContext();
        ctx.getPushManager().showLocalNotificationWithExistingAction("a1", "Stays", false, null, null);
        // A notification shown with autoDismiss false keeps FLAG_AUTO_CANCEL clear, so a tap
        // leaves it in the tray; true sets the flag.
        assertEquals(0, notifications().getNotification("a1", 0).flags & Notification.FLAG_AUTO_CANCEL);
        ctx.getPushManager().showLocalNotificationWithExistingAction("a2", "Goes", true, null, null);
        assertEquals(Notification.FLAG_AUTO_CANCEL, notifications().getNotification("a2", 0).flags & Notification.FLAG_AUTO_CANCEL);
        // SDK_INT is faked as 25 to take the pre-Android-8 path, where FLAG_SHOW_LIGHTS is
        // expected as well. The finally block sets it back to 35 even if the call throws, so later
        // code does not run as an old device.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25); // a device before Android 8
        try {
            ctx.getPushManager().showLocalNotificationWithExistingAction("a3", "Stays", false, null, null);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        Notification preOreo = notifications().getNotification("a3", 0);
        assertEquals(0, preOreo.flags & Notification.FLAG_AUTO_CANCEL);
        assertEquals(Notification.FLAG_SHOW_LIGHTS, preOreo.flags & Notification.FLAG_SHOW_LIGHTS);
    }

    @Test
    public void pushMessageExpiresAfterItsTimeAndTellsItsKind() {
        // Expiration is in seconds since the epoch: one second ago is expired, sixty seconds ahead
        // is not.
        long nowSeconds = System.currentTimeMillis() / 1000;
        assertTrue(message("expiration", String.valueOf(nowSeconds - 1)).isExpired());
        assertFalse(message("expiration", String.valueOf(nowSeconds + 60)).isExpired());
        assertFalse(message("expiration", "tomorrow").isExpired()); // malformed: never expires
        assertFalse(message("title", "No expiry").isExpired());

        // "alert" wins over "message", and "message" is the fallback. A title alone is not a user
        // message. A cmd key counts as a command even with an empty value.
        assertEquals("Goal", message("alert", "Goal", "message", "Fallback").getAlert());
        assertEquals("Fallback", message("message", "Fallback").getAlert());
        assertFalse(message("title", "Only a title").hasUserMessage());
        assertTrue(message("com.moca.push.cmd", "").isCommand());
        // The @type match ignores case, as "customaction" shows. Malformed JSON and an unknown
        // type both give a null action.
        assertTrue(message(PushMessage.FIELD_ACTION, "{\"@type\":\"customaction\",\"actionValue\":\"x\"}").isCustomAction());
        assertFalse(message(PushMessage.FIELD_ACTION, "{\"@type\":\"UrlAction\",\"actionValue\":\"http://a\"}").isCustomAction());
        assertNull(message(PushMessage.FIELD_ACTION, "{not json").getAction());
        assertNull(message(PushMessage.FIELD_ACTION, "{\"@type\":\"Teleport\",\"actionValue\":\"x\"}").getAction());
    }

    @Test
    public void pushStoreRemembersTheLastTenPushIdsAcrossRestarts() {
        // The store keeps ten ids. After id1..id11 it holds id2..id11, so id11 is a repeat while
        // id1 is new again. Re-adding id1 evicts id2, which is why, after the reload, id1 and id11
        // are known and id2 is unique.
        PushStore store = new PushStore();
        store.loadSilent();
        for (int i = 1; i <= 11; i++) {
            assertTrue(store.isUniqueCanonicalId("id" + i));
        }
        assertFalse(store.isUniqueCanonicalId("id11"));
        assertTrue(store.isUniqueCanonicalId("id1")); // the oldest was evicted by the 11th
        PushStore restarted = new PushStore();
        restarted.loadSilent();
        assertFalse(restarted.isUniqueCanonicalId("id1"));
        assertFalse(restarted.isUniqueCanonicalId("id11"));
        assertTrue(restarted.isUniqueCanonicalId("id2"));
    }

    /* ---------------------------------------------------------------------------------------- */

    private static final String InstanceID_ACTION = "com.google.android.gms.iid.InstanceID";

    /** Puts Play services (GCM 8.3+) on the device and switches push on; returns the uploaded token. */
    private static String enablePush() {
        // A fake Play services package whose version code is what makes isRemotePushAvailable()
        // return true below.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.versionCode = 8300000;
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        shadowOf(app().getPackageManager()).installPackage(gms);
        MOCA.setRemotePushEnabled(true);
        assertTrue(MOCA.isRemotePushAvailable());
        final String id = MOCA.getInstance().getId();
        // The entity may not exist yet on the first upload, hence the null check before reading
        // the token.
        waitFor("push token uploaded", new Callable<Boolean>() {
            public Boolean call() {
                return entity(id) != null && entity(id).get("push.token") != null;
            }
        });
        return (String) entity(id).get("push.token");
    }

    /**
     * Only _push events of the current instance count, so events of other instances in the shared
     * cloud cannot inflate the size.
     */
    private static List<Map<String, Object>> pushEvents() {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> e : cloud.getEvents()) {
            if ("_push".equals(e.get("type")) && MOCA.getInstance().getId().equals(e.get("instance"))) {
                found.add(e);
            }
        }
        return found;
    }

    /**
     * Arguments are key, value pairs; an odd count would index past the end.
     */
    private static PushMessage message(String... fields) {
        Bundle data = new Bundle();
        for (int i = 0; i < fields.length; i += 2) {
            data.putString(fields[i], fields[i + 1]);
        }
        return new PushMessage(data);
    }

    private static Map<String, Object> entity(String id) {
        return cloud.getEntities().get(id);
    }

    /** Delivers a GCM message from our sender (unless "from" is given) as Play services does. */
    private static void push(String... fields) {
        Bundle data = new Bundle();
        // "from" is put first, so a "from" pair in the arguments overrides the sender, as p3 does.
        data.putString("from", SENDER);
        for (int i = 0; i < fields.length; i += 2) {
            data.putString(fields[i], fields[i + 1]);
        }
        app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app().getPackageName()).putExtras(data));
        // Draining the main looper runs the receiver before push() returns, so callers can assert
        // at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap: the content PendingIntent reaches MOCAPushReceiver, which starts PushService. */
    private static void open(Notification notification) throws Exception {
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The tap only starts PushService; Robolectric does not run started services, so it is
        // built and started here by hand.
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(PushService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(PushService.class, service).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** A listener of the app: records "method argument" of each call and answers true. */
    @SuppressWarnings("unchecked")
    private static <T> T record(final Class<T> type, final List<String> calls) {
        return (T) Proxy.newProxyInstance(PushJobsTest.class.getClassLoader(), new Class<?>[]{type},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        // Object's own methods are answered locally so the proxy can be stored,
                        // compared and printed by the library without being recorded.
                        if (m.getDeclaringClass() == Object.class) { // equals, hashCode, toString
                            return m.getName().equals("equals") ? proxy == args[0]
                                    : m.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : type.getName();
                        }
                        // Records the method name and, when there is more than one argument, the
                        // second one, as in "performCustomAction open_scores".
                        calls.add(m.getName() + (args.length > 1 ? " " + args[1] : ""));
                        // Returns true for boolean methods, so the proxy accepts every action, and
                        // null otherwise.
                        return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
                    }
                });
    }

    /**
     * Wraps a membership check on the recorded calls as a waitFor condition.
     */
    private static Callable<Boolean> contains(final List<String> calls, final String call) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return calls.contains(call);
            }
        };
    }
}
