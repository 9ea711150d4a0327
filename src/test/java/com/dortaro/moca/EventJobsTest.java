package com.dortaro.moca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;

import com.dortaro.moca.cloud.Cloud;
import com.dortaro.moca.core.Event;
import com.dortaro.moca.core.StorageManager;
import com.elnoro.redgol.WebViewActivity;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.Task;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import moca.cloud.CloudServer;

/** Event tracking and upload, and sessions. */
public class EventJobsTest extends MocaTestCase {
    /**
     * Tag of the upload task scheduled with GcmNetworkManager; runScheduledTask looks the task up
     * by this tag.
     */
    static final String UPLOAD_TASK = "com.elnoro.sync.upload";

    /**
     * The cast reaches internal managers, such as storage and the top-level activity, that the
     * public MOCA surface does not expose.
     */
    static MOCA.LibContext ctx() {
        return (MOCA.LibContext) MOCA.getLibContext();
    }

    /** Events waiting in the SDK's SQLite store. */
    static int stored() {
        // Counts what is still waiting locally, not what reached the cloud; tests poll it with
        // waitFor because events are stored asynchronously.
        return ctx().getStorageManager().edit().countEvents();
    }

    /** Events of this device's instance with the given type that reached the cloud. */
    static List<Map<String, Object>> cloudEventsOfType(String type) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> e : cloud.getEvents()) {
            // Both the type and this instance's id must match, so events the cloud holds for other
            // instances are left out; type must not be null.
            if (type.equals(e.get("type")) && MOCA.getInstance().getId().equals(e.get("instance"))) {
                found.add(e);
            }
        }
        return found;
    }

    /** Runs a task the GcmNetworkManager stand-in keeps, as the host does; returns the task's result. */
    static int runScheduledTask(String tag) throws Exception {
        // assertNotNull fails the test when nothing was scheduled under the tag.
        Task task = GcmNetworkManager.getInstance(app()).getScheduledTask(tag);
        assertNotNull("scheduled " + tag, task);
        // The intent is the execute-task intent the host would send, addressed to the task's own
        // service class and carrying the tag that names the task to run.
        Intent intent = new Intent(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK)
                .setClassName(app(), task.getServiceName()).putExtra(GcmTaskService.EXTRA_TAG, tag);
        // The log is cleared first so that only this run's "finished" line can match; otherwise an
        // earlier run's result could be read.
        ShadowLog.clear();
        // The service class is loaded by the name the task stores and started with startId 1; its
        // result comes back only through the log.
        Robolectric.buildService(Class.forName(task.getServiceName()).asSubclass(Service.class), intent)
                .create().startCommand(0, 1);
        final String done = "task " + tag + " finished with result ";
        final String[] result = new String[1];
        // If several lines match, the last one wins; "task com.elnoro.sync.upload finished with
        // result 2" yields "2".
        waitFor(done, () -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GcmStandIn")) {
                if (item.msg.startsWith(done)) {
                    result[0] = item.msg.substring(done.length());
                }
            }
            return result[0] != null;
        });
        // The parsed number is compared with the GcmNetworkManager RESULT_ constants.
        return Integer.parseInt(result[0]);
    }

    static void restartCloud(File tagsFile) throws IOException {
        // The old server is stopped first because the new one binds the same port, 8765.
        cloud.stop();
        cloud = CloudServer.start(8765, "redgol-app-key", "redgol-app-secret",
                new File("stubs/cloud/proximity.json"), tagsFile);
    }

    /** Shuts the SDK down, lets its pending storage work finish, and initialises it again. */
    static void restartSdk(Runnable init) {
        MOCA.shutdown();
        // Initialising again is delayed until the previous StorageManager instance has gone.
        waitFor("storage closed", () -> StorageManager.getInstance() == null);
        init.run();
    }

    @Test
    public void everyTrackCallIsStoredThenUploadedByTimerUploadAndTaskAndKeptUntilAccepted() throws Exception {
        StorageManager storage = ctx().getStorageManager();
        // With storage stopped, tracked events stay in the store, so the count can be checked
        // before anything is uploaded.
        storage.stop();
        // The non-short-circuit & runs every track overload even if one returns false, and the
        // assertion then needs all nine to return true.
        assertTrue(MOCA.track("t1") & MOCA.track("t2", 2L) & MOCA.track("t3", "i3") & MOCA.track("t4", "i4", 4L)
                & MOCA.track("t5", "c5", "i5") & MOCA.track("t6", "c6", "i6", 6L) & MOCA.track("t7", "c7", "i7", 7.5)
                & MOCA.track("t8", Collections.<String, Object>singletonMap("color", "red"))
                & MOCA.track("t9", new Object[]{"a", "b"}, 9.0));
        // a harmless mistake: tracking while event tracking is off stores nothing
        MOCA.setEventTrackingEnabled(false);
        assertFalse(MOCA.track("off"));
        MOCA.setEventTrackingEnabled(true);
        // Nine, not ten: the "off" call stored nothing.
        waitFor("9 events stored", () -> stored() == 9);
        assertTrue(cloudEventsOfType("_custom").isEmpty());

        // the storage timer sends them 3 s after start; the accepted ones leave the store
        storage.start();
        // The store only shrinks for events the cloud accepted, so both conditions are awaited
        // together.
        waitFor("timer upload", () -> cloudEventsOfType("_custom").size() == 9 && stored() == 0);
        Map<String, Object> t7 = cloudEvents("t7").get(0);
        // A four-argument track with a double sends category, item and value as separate fields.
        assertEquals(Arrays.asList("c7", "i7", 7.5), Arrays.asList(t7.get("category"), t7.get("item"), t7.get("value")));
        assertEquals(Arrays.asList("i4", 4L), Arrays.asList(cloudEvents("t4").get(0).get("item"), cloudEvents("t4").get(0).get("value")));
        // A map of attributes reaches the cloud with each key prefixed "c:".
        assertEquals("red", cloudEvents("t8").get(0).get("c:color"));
        assertEquals(Arrays.asList("a", "b"), cloudEvents("t9").get(0).get("items"));
        assertTrue(cloudEvents("off").isEmpty());

        MOCA.track("u1");
        // uploadAsync sends at once, without waiting for the timer.
        storage.uploadAsync();
        waitFor("uploadAsync", () -> cloudEvents("u1").size() == 1 && stored() == 0);

        // the cloud unreachable: the upload task asks to be rescheduled and the event stays stored
        cloud.stop();
        // finally restarts the cloud even when an assertion fails, so later code never meets a
        // stopped server.
        try {
            MOCA.track("r1");
            // With the cloud unreachable the task answers RESULT_RESCHEDULE and keeps the event
            // stored, so the count stays 1.
            assertEquals(GcmNetworkManager.RESULT_RESCHEDULE, runScheduledTask(UPLOAD_TASK));
            assertEquals(1, stored());
        } finally {
            restartCloud(null);
        }
        // The same task succeeds after the restart; the event leaves the store later, hence the
        // waitFor.
        assertEquals(GcmNetworkManager.RESULT_SUCCESS, runScheduledTask(UPLOAD_TASK));
        waitFor("retried event sent and dropped", () -> cloudEvents("r1").size() == 1 && stored() == 0);
    }

    @Test
    public void activitiesInFrontMakeSessionsWithTheirEventsAndUploads() {
        // The id is kept to look up this instance's entity at the cloud.
        String iid = MOCA.getInstance().getId();
        ActivityController<WebViewActivity> first = Robolectric.buildActivity(WebViewActivity.class).setup();
        // setup() runs create, start and resume, and the first activity in front opens session 1.
        assertEquals(1, MOCA.getInstance().getSessionNumber());
        assertSame(first.get(), ctx().getTopLevelActivity());
        // a second activity comes on top: still the same session, the top follows it
        first.pause();
        // Between the first activity's pause and the next resume there is no top-level activity.
        assertNull(ctx().getTopLevelActivity());
        ActivityController<WebViewActivity> second = Robolectric.buildActivity(WebViewActivity.class).setup();
        // The first activity stops only after the second has resumed, so the session stays 1.
        first.stop();
        assertSame(second.get(), ctx().getTopLevelActivity());
        assertEquals(1, MOCA.getInstance().getSessionNumber());
        waitFor("instance profile uploaded at session start",
                () -> cloud.getEntities().containsKey(iid) && Long.valueOf(1).equals(cloud.getEntities().get(iid).get("session")));

        // Moving the main looper clock on 5 seconds gives the session a length of 5.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        second.pause().stop();
        assertNull(ctx().getTopLevelActivity());
        waitFor("session end uploaded", () -> cloudEventsOfType("_session").size() == 1);
        Map<String, Object> end = cloudEventsOfType("_session").get(0);
        // sessionLen is 5 from the idle above, and session is the first one.
        assertEquals(Arrays.asList(5L, 1L), Arrays.asList(end.get("sessionLen"), end.get("session")));
        assertEquals(1, cloudEventsOfType("_start_session").size());

        // back to the foreground: the next session
        second.start().resume();
        // Resuming after the session ended opens session 2.
        assertEquals(2, MOCA.getInstance().getSessionNumber());
        assertSame(second.get(), ctx().getTopLevelActivity());
        waitFor("instance profile uploaded at second session",
                () -> Long.valueOf(2).equals(cloud.getEntities().get(iid).get("session")));
    }

    @Test
    public void uploadRulesNothingToSendSucceedsAndClientErrorsAreFinal() throws Exception {
        // nothing stored: the task succeeds at once
        assertEquals(0, stored());
        // An empty store gives RESULT_SUCCESS without any upload.
        assertEquals(GcmNetworkManager.RESULT_SUCCESS, runScheduledTask(UPLOAD_TASK));
        // a wrong secret: the cloud refuses the payload token (403), the batch is dropped, not retried
        restartSdk(() -> MOCA.initializeSDK(app(), "redgol-app-key", "not-the-secret"));
        MOCA.track("refused");
        waitFor("stored", () -> stored() == 1);
        // A 403 makes the task answer RESULT_FAILURE and drop the batch, unlike the unreachable
        // cloud, which asks for a reschedule and keeps the event.
        assertEquals(GcmNetworkManager.RESULT_FAILURE, runScheduledTask(UPLOAD_TASK));
        waitFor("dropped", () -> stored() == 0);
        assertTrue(cloudEvents("refused").isEmpty());
        // the same refusal on an upload with a callback is a failure, not an upload
        final AtomicReference<Object> outcome = new AtomicReference<>();
        // This calls the cloud directly, bypassing the store, so the refusal reaches the
        // callback's failure instead.
        Cloud.get().uploadEvents(Collections.singletonList(Event.create("_custom").setVerb("refused too")),
                new MOCACallback<List<Event>>() {
                    public void success(List<Event> sent) {
                        outcome.set("uploaded");
                    }

                    public void failure(MOCAException e) {
                        outcome.set(e.getErrorCode());
                    }
                });
        waitFor("upload answered", () -> outcome.get() != null);
        // The 403 is reported as an HTTPClientError code.
        assertEquals(MOCAException.ErrorCode.HTTPClientError, outcome.get());
    }

    @Test
    public void sessionRulesEarlyActivitiesRotationsAndShortSessionsDoNotCount() {
        // an activity started before the SDK was initialised is not counted when it stops
        final ActivityController<WebViewActivity> early = Robolectric.buildActivity(WebViewActivity.class);
        // early.setup() runs after shutdown but before initializeSDK, so the activity is already
        // in front when the SDK starts.
        restartSdk(() -> {
            early.setup();
            MOCA.initializeSDK(app());
        });
        early.pause().stop();
        // Stopping that early activity opens no session and leaves the count at 0.
        assertEquals(0, MOCA.getInstance().getSessionNumber());

        ActivityController<WebViewActivity> activity = Robolectric.buildActivity(WebViewActivity.class).setup();
        // A recreate, as on rotation, keeps session 1 rather than starting a new one.
        activity.recreate();
        assertEquals(1, MOCA.getInstance().getSessionNumber());
        assertSame(activity.get(), ctx().getTopLevelActivity());
        // under a second in the foreground: no session end is tracked
        activity.pause().stop();
        // The start of the session is uploaded, but an end is not, because the activity stayed in
        // front for under a second.
        waitFor("session start uploaded", () -> cloudEventsOfType("_start_session").size() == 1);
        assertTrue(cloudEventsOfType("_session").isEmpty());
        assertEquals(1, MOCA.getInstance().getSessionNumber());
    }
}
