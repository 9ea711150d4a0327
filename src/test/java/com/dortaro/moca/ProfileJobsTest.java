/*
 * Tests the device instance profile, its tags and the logged-in user against the SDK and the cloud
 * server. Covered are typed properties, listener callbacks around login and logout, tag
 * expressions and the "_tag" events they track, tag sync run as a scheduled task, and what
 * survives an SDK restart. save turns the asynchronous save callback into a return value by
 * polling with waitFor. Helpers from EventJobsTest restart the cloud server with a tags file,
 * restart the SDK and run a scheduled task by its tag.
 */
package com.dortaro.moca;

import static com.dortaro.moca.EventJobsTest.cloudEventsOfType;
import static com.dortaro.moca.EventJobsTest.restartCloud;
import static com.dortaro.moca.EventJobsTest.restartSdk;
import static com.dortaro.moca.EventJobsTest.runScheduledTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.location.Location;

import com.dortaro.moca.core.User;
import com.google.android.gms.gcm.GcmNetworkManager;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

/** Device instance, tags and user. */
public class ProfileJobsTest extends MocaTestCase {
    /**
     * Tag of the scheduled task that runs tag sync; runScheduledTask runs it and returns its
     * result code.
     */
    static final String TAG_TASK = "com.elnoro.sync.tags";

    /** Saves and waits for the callback; returns the error, or null on success. */
    @SuppressWarnings("unchecked")
    static <T> MOCAException save(final MOCAPropertyContainer entity) {
        // Holds "ok" or the reported exception; it stays null until a callback arrives, which is
        // what waitFor polls.
        final AtomicReference<Object> outcome = new AtomicReference<>();
        MOCACallback<T> callback = new MOCACallback<T>() {
            @Override
            public void success(T saved) {
                outcome.set("ok");
            }

            @Override
            public void failure(MOCAException e) {
                outcome.set(e);
            }
        };
        // The caller picks T and the callback is cast to the type each save expects; any entity
        // that is not a user is treated as an instance.
        if (entity instanceof MOCAUser) {
            ((MOCAUser) entity).save((MOCACallback<MOCAUser>) callback);
        } else {
            ((MOCAInstance) entity).save((MOCACallback<MOCAInstance>) callback);
        }
        waitFor("save answered", () -> outcome.get() != null);
        // A success leaves "ok" here, which is not an exception, so null comes back.
        return outcome.get() instanceof MOCAException ? (MOCAException) outcome.get() : null;
    }

    /**
     * A TreeMap sorts tags by name, so toString gives a stable string such as "{fan=2.0,
     * level=5.0}"; a repeated name keeps its last value.
     */
    static Map<String, Double> tags(java.util.Set<MOCATag> tags) {
        Map<String, Double> map = new TreeMap<>();
        for (MOCATag t : tags) {
            map.put(t.getName(), t.getValue());
        }
        return map;
    }

    @Test
    public void deviceInstanceKeepsPropertiesTellsListenersAndSavesItsProfileToTheCloud() {
        MOCAInstance instance = MOCA.getInstance();
        instance.setProperty("plan", "gold");
        instance.setProperty("visits", 3);
        instance.setProperty("vip", true);
        assertEquals("gold", instance.getStringProperty("plan"));
        assertEquals(Long.valueOf(3), instance.getLongProperty("visits"));
        assertTrue(instance.getBoolProperty("vip"));
        // "session" and "_id" were never set by the test; they come from the SDK.
        assertTrue(instance.containsProperty("visits") && instance.containsProperty("session"));
        assertTrue(instance.propertySet().containsAll(Arrays.asList("plan", "visits", "vip", "session", "_id")));
        try {
            // A blank key is rejected with IllegalArgumentException and is not stored.
            instance.setProperty(" ", 1);
            fail("blank key accepted");
        } catch (IllegalArgumentException expected) {
            assertFalse(instance.containsProperty(" "));
        }

        final List<String> heard = new ArrayList<>();
        MOCAInstance.Listener listener = new MOCAInstance.Listener() {
            @Override
            public void onAfterLogin(MOCAInstance i, MOCAUser user) {
                heard.add("login " + user.getId() + " " + (i.getUser() == user));
            }

            @Override
            public void onBeforeLogout(MOCAInstance i, MOCAUser user) {
                heard.add("logout " + user.getId() + " " + (i.getUser() == user));
            }

            @Override
            public void onLocationChanged(MOCAInstance i, Location loc) {
                heard.add("location");
            }
        };
        instance.addListener(listener);
        // The same listener added twice is notified once, as the single "login" entry in heard
        // shows.
        instance.addListener(listener);
        instance.login("ann");
        // A second login first reports the logout of the previous user, then the new login; in
        // both callbacks the instance holds the user passed in.
        instance.login("bob");
        // After removal neither the logout nor the third login is heard.
        instance.removeListener(listener);
        instance.getUser().logout();
        instance.login("cid");
        assertEquals(Arrays.asList("login ann true", "logout ann true", "login bob true"), heard);

        assertNull(save(instance));
        // The cloud keeps the instance under its id, with the user of the latest login.
        Map<String, Object> entity = cloud.getEntities().get(instance.getId());
        assertEquals(Arrays.asList("instance", "cid", instance.getSessionNumber()),
                Arrays.asList(entity.get("type"), entity.get("user"), entity.get("session")));
        Map<String, Object> custom = new HashMap<>();
        custom.put("plan", "gold");
        // The int property set as 3 reaches the cloud as a Long.
        custom.put("visits", 3L);
        custom.put("vip", true);
        assertEquals(custom, entity.get("custom"));
    }

    @Test
    public void tagsAreStoredAndTrackedAndCloudTagsArriveByTagSync() throws Exception {
        MOCAInstance instance = MOCA.getInstance();
        // Each plain addTag counts up by one, so two calls give fan 2.0 and track two events (1.0
        // then 2.0, each with delta 1.0).
        instance.addTag("fan");
        instance.addTag("fan");
        instance.addTag("level", "=3");
        // "=3" sets 3 and "+2" adds 2, giving level 5.0 with deltas 3.0 and 2.0.
        instance.addTag("level", "+2");
        instance.addTag("gone");
        // Adding then removing gone tracks two events, one up to 1.0 and one down to 0.0 with
        // delta -1.0, and leaves no tag.
        instance.removeTag("gone");
        // a harmless mistake: an expression that is not 'operator value' changes and tracks nothing
        instance.addTag("level", "two");
        instance.addTag("rank", "high");
        assertEquals("{fan=2.0, level=5.0}", tags(instance.getTags()).toString());
        assertTrue(instance.containsTag("fan"));
        assertFalse(instance.containsTag("gone") || instance.containsTag("rank"));
        assertNull(instance.getTagValue("gone"));

        EventJobsTest.ctx().getStorageManager().uploadAsync();
        // Six events: two each for fan, level and gone; the invalid expressions track nothing.
        waitFor("tag events uploaded", () -> cloudEventsOfType("_tag").size() == 6);
        List<String> tracked = new ArrayList<>();
        for (Map<String, Object> e : cloudEventsOfType("_tag")) {
            tracked.add(e.get("tag") + " " + e.get("tag_value") + " " + e.get("tag_delta"));
        }
        // Upload order is not part of the check, so the descriptions are sorted first.
        Collections.sort(tracked);
        assertEquals(Arrays.asList("fan 1.0 1.0", "fan 2.0 1.0", "gone 0.0 -1.0", "gone 1.0 1.0", "level 3.0 3.0",
                "level 5.0 2.0"), tracked);

        // the cloud's tags for every instance and for this one
        File tagsFile = File.createTempFile("tags", ".json");
        // In the tags file the "*" key gives tags for every instance and the instance id key gives
        // tags for this one.
        Files.write(tagsFile.toPath(), ("{\"instanceTags\": {\"*\": {\"news\": 1}, \"" + instance.getId()
                + "\": {\"vip\": 2}}}").getBytes(StandardCharsets.UTF_8));
        try {
            restartCloud(tagsFile);
            assertEquals(GcmNetworkManager.RESULT_SUCCESS, runScheduledTask(TAG_TASK));
        } finally {
            // The cloud server is restarted without tags even when the sync fails, so later tests
            // start from the plain server.
            restartCloud(null);
        }
        // Synced cloud tags are merged with the local ones.
        assertEquals("{fan=2.0, level=5.0, news=1.0, vip=2.0}", tags(instance.getTags()).toString());
        assertTrue(instance.containsTag("news"));
        assertEquals(2.0, instance.getTagValue("vip"), 0);

        // local and cloud tags are stored: they are back after a restart
        restartSdk(() -> MOCA.initializeSDK(app()));
        assertEquals("{fan=2.0, level=5.0, news=1.0, vip=2.0}", tags(MOCA.getInstance().getTags()).toString());
    }

    @Test
    public void userLogsInKeepsProfileAndTagsSavesToTheCloudAndStaysLoggedInAfterRestart() throws Exception {
        MOCAInstance instance = MOCA.getInstance();
        try {
            instance.login("  ");
            fail("blank user id accepted");
        } catch (IllegalArgumentException expected) {
            // A blank user id is rejected and no user is logged in.
            assertNull(instance.getUser());
        }
        MOCAUser bob = instance.login("bob");
        assertSame(bob, instance.getUser());
        assertTrue(bob.isLoggedIn());
        bob.setEmail("bob@example.com");
        bob.setBirthDate(new Date(631152000000L));
        bob.setProperty("team", "red");
        bob.setProperty("score", 12);
        assertEquals("bob@example.com", bob.getEmail());
        assertEquals(new Date(631152000000L), bob.getBirthDate());
        assertEquals(Integer.valueOf(12), bob.getIntegerProperty("score"));

        assertNull(save(bob));
        // The cloud keeps a user under its user id, linked to the instance that saved it.
        Map<String, Object> entity = cloud.getEntities().get("bob");
        assertEquals(Arrays.asList("user", instance.getId(), true), Arrays.asList(entity.get("type"),
                entity.get("instance"), entity.get("user.logged")));
        assertEquals("bob@example.com", ((Map<?, ?>) entity.get("custom")).get("user.email"));
        // The birth date reaches the cloud as epoch milliseconds under "user.birthDay" in the
        // custom map.
        assertEquals(631152000000L, ((Map<?, ?>) entity.get("custom")).get("user.birthDay"));
        // the profile as JSON keeps each value as it is
        JSONObject json = ((User) bob).serializeAsJson();
        // The int score stays a whole number (12L) in the JSON, and the string stays a string.
        assertEquals(Arrays.asList("user", true, "red", 12L), Arrays.asList(json.get("type"), json.get("user.logged"),
                json.getJSONObject("custom").get("team"), json.getJSONObject("custom").get("score")));

        // the cloud sums the tags of the user's devices: they reach the user by tag sync
        instance.addTag("fan");
        instance.addTag("fan");
        assertNull(save(instance));
        // Sync runs after the instance save, so the cloud sums the instance's fan tag and returns
        // it to the user as "cloud:fan".
        assertEquals(GcmNetworkManager.RESULT_SUCCESS, runScheduledTask(TAG_TASK));
        assertEquals("{cloud:fan=2.0}", tags(bob.getTags()).toString());
        assertEquals("{cloud:fan=2.0, fan=2.0}", tags(instance.getTags()).toString());

        restartSdk(() -> MOCA.initializeSDK(app()));
        MOCAUser again = MOCA.getInstance().getUser();
        assertEquals(Arrays.asList("bob", "bob@example.com", "red", true), Arrays.asList(again.getId(), again.getEmail(),
                again.getStringProperty("team"), again.isLoggedIn()));
        assertEquals("{cloud:fan=2.0}", tags(again.getTags()).toString());
        // Tracked after the restart, while the restored user is logged in, so the event carries
        // that user.
        MOCA.track("after restart");

        // another user logs bob out; a logout lasts
        MOCAUser ann = MOCA.getInstance().login("ann");
        // Logging in another user logs the previous user object out.
        assertFalse(again.isLoggedIn());
        ann.logout();
        assertNull(MOCA.getInstance().getUser());
        restartSdk(() -> MOCA.initializeSDK(app()));
        // After a logout and a restart no user is restored.
        assertNull(MOCA.getInstance().getUser());
        EventJobsTest.ctx().getStorageManager().uploadAsync();
        // Two "_login" events are expected, one per login in this test, in login order.
        waitFor("events uploaded", () -> cloudEventsOfType("_login").size() == 2 && cloudEvents("after restart").size() == 1);
        assertEquals("bob", cloudEvents("after restart").get(0).get("user"));
        assertEquals(Arrays.asList("bob", "ann"), Arrays.asList(cloudEventsOfType("_login").get(0).get("user"),
                cloudEventsOfType("_login").get(1).get("user")));
    }

    @Test
    public void tagRulesExpressionsAndNames() {
        MOCAInstance instance = MOCA.getInstance();
        // The value 5 follows from 4, times 3, minus 2 (the space is allowed), halved; division by
        // zero, a bare operator and a non-number leave it unchanged.
        for (String expr : new String[]{"4", "*3", "- 2", "/2", "/0", "+", "=x"}) {
            instance.addTag("x", expr);
        }
        assertEquals(5.0, instance.getTagValue("x"), 0);
        // Empty names and names with the "cloud:" prefix, in either letter case, are rejected and
        // not stored.
        for (String name : new String[]{"", "cloud:vip", "Cloud:vip"}) {
            try {
                instance.addTag(name);
                fail("tag name '" + name + "' accepted");
            } catch (IllegalArgumentException expected) {
                assertFalse(instance.containsTag(name));
            }
        }
        // Removing a tag that does not exist throws nothing and changes nothing.
        instance.removeTag("never");
        assertEquals("{x=5.0}", tags(instance.getTags()).toString());
    }
}
