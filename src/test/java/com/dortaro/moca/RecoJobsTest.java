/*
 * Tests the SDK's recommendation clients end to end on top of MocaTestCase's shared setup. Items
 * tracked through a RecoClient or MOCA.track are uploaded by running the scheduled upload task,
 * and the cloud then ranks recommendations from those events. The helpers at the bottom drive that
 * path: runScheduledTask starts the service GcmNetworkManager holds for a tag, uploadEvents polls
 * until the item's event reaches the cloud, and waitForItems polls until a client's list matches.
 * The listener turns each callback into a line in heard, so the tests check callbacks by string
 * and finally that no error line was heard.
 */
package com.dortaro.moca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import com.dortaro.moca.core.StorageManager;
import com.dortaro.moca.reco.RecoClient;
import com.dortaro.moca.reco.RecoListener;
import com.dortaro.moca.reco.RecoMethod;
import com.dortaro.moca.reco.Recommendation;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.Task;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Recommendations: reco clients through the MOCA facade, their item events uploaded to the
 * cloud stand-in, which ranks from them; the scheduled tasks run as the GCM network manager runs them.
 */
public class RecoJobsTest extends MocaTestCase {
    /**
     * Tags of the scheduled tasks; runScheduledTask looks each up in GcmNetworkManager and fails
     * the test if it is not scheduled.
     */
    private static final String UPLOAD_TASK = "com.elnoro.sync.upload";
    private static final String RECO_TASK = "com.elnoro.sync.reco";

    /** The client holds its listener weakly, so the test keeps it here. */
    private final List<String> heard = new ArrayList<>();
    /**
     * Each callback appends "updated", "user", "error" or "closed" plus the category or login id;
     * the assertions search heard for these exact strings.
     */
    private final RecoListener listener = new RecoListener() {
        public void onRecoUpdated(RecoClient client) {
            heard.add("updated " + client.getCategory());
        }

        public void onUserChanged(RecoClient client, String loginId) {
            heard.add("user " + loginId);
        }

        public void onRecoError(RecoClient client, String type, Exception ex) {
            heard.add("error " + type);
        }

        public void onRecoClosed(RecoClient client) {
            heard.add("closed " + client.getCategory());
        }
    };

    @Test
    public void clientsGetRecommendationsRankedFromTrackedItemsAndKeepListsPerUserAndCategory() {
        // Categories are matched without case: "RECO-SHOES" returns the "Reco-Shoes" client, and
        // getCategory reports "reco-shoes".
        final RecoClient shoes = MOCA.createRecoClient("Reco-Shoes");
        final RecoClient hats = MOCA.createRecoClient("reco-hats");
        assertSame(shoes, MOCA.createRecoClient("RECO-SHOES"));
        shoes.setListener(listener);
        shoes.setRecoMethod(RecoMethod.TopTrends);
        hats.setRecoMethod(RecoMethod.TopTrends);
        shoes.trackBuyItem("s1", 3, 2.5, true);
        shoes.trackLikeItem("s2", true);
        shoes.trackViewItem("s3", false);
        hats.trackViewItem("h1", true);
        try {
            // An empty item id throws IllegalArgumentException; a test that reaches the next line
            // fails.
            shoes.trackViewItem("", true);
            fail("an empty item id is refused");
        } catch (IllegalArgumentException expected) {
        }
        // Waits only for s3, yet the next lines read s1 without waiting, so s1 is expected to
        // arrive in the same upload.
        uploadEvents("reco-shoes", "s3");
        // The buy of s1, tracked with 3 and 2.5, is expected at the cloud as a reco_buy event with
        // value 8.
        assertEquals(8L, ((Number) cloudEvent("reco-shoes", "s1").get("value")).longValue());
        assertEquals("reco_buy", cloudEvent("reco-shoes", "s1").get("verb"));

        // waitForItems compares the whole ordered list, so shoes must come back exactly as s1, s2,
        // s3.
        shoes.updateAsync();
        hats.updateAsync();
        waitForItems(shoes, "s1", "s2", "s3");
        waitForItems(hats, "h1");
        assertTrue(heard.contains("updated reco-shoes"));

        // Blacklisting s2 hides it from later reads without a new fetch; with 10 asked, s1 and s3
        // remain, and asking for 1 keeps only the first.
        shoes.getBlackList().add("s2");
        shoes.setMaxRecommendations(5);
        assertEquals(Arrays.asList("s1", "s3"), ids(shoes.getRecommendations(10)));
        assertEquals(Arrays.asList("s1"), ids(shoes.getRecommendations(1)));

        // Lists and settings belong to the user: a login switches to the user's own (empty) ones.
        MOCAUser ana = MOCA.getInstance().login("ana");
        // The login reaches the listener, and ana gets an empty blacklist and a maximum of 50
        // while her list is fetched again.
        assertTrue(heard.contains("user ana"));
        assertEquals("ana", shoes.getUserId());
        assertFalse(shoes.getBlackList().contains("s2"));
        assertEquals(50, shoes.getMaxRecommendations());
        waitForItems(shoes, "s1", "s2", "s3");
        // After logout the previous user's blacklist, which still holds s2, is back in effect.
        ana.logout();
        assertTrue(shoes.getBlackList().contains("s2"));

        // close() reports "closed", and shutdown must also report it for hats and bags, which were
        // never closed.
        shoes.close();
        assertTrue(heard.contains("closed reco-shoes"));
        hats.setListener(listener);
        MOCA.createRecoClient("reco-bags").setListener(listener);
        MOCA.shutdown(); // closes the clients still open
        assertTrue(heard.containsAll(Arrays.asList("closed reco-hats", "closed reco-bags")));
        assertFalse(heard.toString(), heard.toString().contains("error"));
        // Polls rather than asserting, so the storage may still be open for a while after shutdown
        // returns.
        waitFor("the SDK's storage closed", new Callable<Boolean>() {
            public Boolean call() {
                return StorageManager.getInstance() == null;
            }
        });
        // A new client object after re-initialising, but the blacklist, the maximum of 5 and the
        // method were kept per category; hats had none.
        MOCA.initializeSDK(app());
        RecoClient again = MOCA.createRecoClient("reco-shoes");
        assertNotSame(shoes, again);
        assertTrue(again.getBlackList().contains("s2"));
        assertEquals(5, again.getMaxRecommendations());
        assertEquals(RecoMethod.TopTrends, again.getRecoMethod());
        assertEquals(0, MOCA.createRecoClient("reco-hats").getBlackList().size());
    }

    /**
     * Runs the reco sync task with no client yet created in this test.
     */
    @Test
    public void updatesRespectTheIntervalFloorUnlessBegunNewOrForcedBySyncTask() {
        // The reco sync task, run while the app has no reco client, has nothing to do.
        runScheduledTask(RECO_TASK);
        // Searches the log from index 0, since no earlier finish message exists in this test.
        waitForLog(0, "task " + RECO_TASK + " finished with result " + GcmNetworkManager.RESULT_SUCCESS);

        final RecoClient games = MOCA.createRecoClient("reco-games");
        games.setRecoMethod(RecoMethod.TopTrends);
        // 60000 ms is below the floor and is raised to 900000 (15 min); 7200000 (2 h) is above it
        // and kept.
        games.setMinUpdateInterval(60 * 1000);
        assertEquals(15 * 60 * 1000, games.getMinUpdateInterval());
        games.setMinUpdateInterval(2 * 60 * 60 * 1000);
        assertEquals(2 * 60 * 60 * 1000, games.getMinUpdateInterval());
        try {
            // Zero recommendations throws IllegalArgumentException.
            games.setMaxRecommendations(0);
            fail("at least one recommendation");
        } catch (IllegalArgumentException expected) {
        }

        // UpdateIfNecessary: a list never fetched is due, so tracking an item fetches it.
        MOCA.track("search_view", "reco-games", "g1");
        MOCA.track("search_view", "reco-cards", "c1");
        uploadEvents("reco-cards", "c1");
        // Tracking an item triggers a fetch here because games has never been fetched; g1 is its
        // only event.
        games.trackViewItem("g1", true);
        waitForItems(games, "g1");

        // ... and a fresh one is not: no request, though the cloud now ranks g2 first.
        MOCA.track("search_buy", "reco-games", "g2");
        uploadEvents("reco-games", "g2");
        games.trackLikeItem("g1", true);
        RecoClient cards = MOCA.createRecoClient("reco-cards");
        cards.updateAsync();
        waitForItems(cards, "c1"); // requests run one after another, so any games request has ended
        // Still only g1, so no games request has run since the first fetch.
        assertEquals(Arrays.asList("g1"), ids(games.getRecommendations(10)));
        cards.close();

        // BeginNew: updateAsync fetches although the list is fresh.
        games.updateAsync();
        waitForItems(games, "g2", "g1");

        // ForceNow: the host runs the scheduled reco sync task, every time it is due.
        String[][] rankings = {{"g3", "g1", "g2"}, {"g4", "g3", "g1", "g2"}};
        for (int run = 0; run < rankings.length; run++) {
            String item = rankings[run][0];
            for (int n = 0; n < 3 + run; n++) {
                MOCA.track("search_buy", "reco-games", item);
            }
            uploadEvents("reco-games", item);
            // The log size before the run lets waitForLog skip finish messages of earlier runs
            // with the same text.
            int before = ShadowLog.getLogsForTag("GcmStandIn").size();
            runScheduledTask(RECO_TASK);
            waitForItems(games, rankings[run]);
            waitForLog(before, "task " + RECO_TASK + " finished with result " + GcmNetworkManager.RESULT_SUCCESS);
        }
    }

    @Test
    public void blackWhiteAndBoostListsFilterAndReorderTheCloudsRanking() {
        // Maximum 2 with c1 blacklisted: the request asks for 2 + 1 = 3 items.
        RecoClient cars = MOCA.createRecoClient("reco-cars");
        cars.setRecoMethod(RecoMethod.TopTrends);
        cars.setMaxRecommendations(2);
        cars.getBlackList().add("c1");
        MOCA.track("search_buy", "reco-cars", "c1");
        MOCA.track("like", "reco-cars", "c2");
        MOCA.track("search_view", "reco-cars", "c3");
        uploadEvents("reco-cars", "c3");

        // The request asks for one more per blacklisted id, so two are left after filtering.
        cars.updateAsync();
        // The cloud returns c1, c2 and c3; dropping c1 leaves c2 and c3.
        waitForItems(cars, "c2", "c3");
        // A whitelist keeps only listed ids that are in the stored list; c9 was never returned, so
        // c3 alone is left.
        cars.getWhiteList().add("c3");
        cars.getWhiteList().add("c9");
        assertEquals(Arrays.asList("c3"), ids(cars.getRecommendations(10)));
        cars.getWhiteList().clear();
        cars.getBlackList().remove("c1");
        // All three stored items come back although the maximum is 2, since filtering happens on
        // read.
        assertEquals(Arrays.asList("c1", "c2", "c3"), ids(cars.getRecommendations(10)));

        // The boosted c3 moves to the front with score 4.0, and indexes are renumbered in the new
        // order: c3 is 0 and c2 is 2.
        cars.getBoostList().add("c3", 4.0);
        List<Recommendation> boosted = cars.getRecommendations(10);
        assertEquals(Arrays.asList("c3", "c1", "c2"), ids(boosted));
        assertEquals(4.0, boosted.get(0).getScore(), 0.001);
        assertEquals(0, boosted.get(0).getIndex());
        assertEquals(2, boosted.get(2).getIndex());
        // reading leaves the stored list alone: the same scores again, and the cloud's same answer is no update
        assertEquals(boosted, cars.getRecommendations(10));
        // The listener is set only now, so "updated reco-cars" could come from this task run
        // alone.
        cars.setMaxRecommendations(3);
        cars.setListener(listener);
        int before = ShadowLog.getLogsForTag("GcmStandIn").size();
        runScheduledTask(RECO_TASK);
        waitForLog(before, "task " + RECO_TASK + " finished with result " + GcmNetworkManager.RESULT_SUCCESS);
        // The cloud's answer matches the stored list, so the run must not report an update.
        assertFalse(heard.toString(), heard.contains("updated reco-cars"));
    }

    /**
     * Item ids of the recommendations in order.
     */
    private static List<String> ids(List<Recommendation> recos) {
        List<String> ids = new ArrayList<>();
        for (Recommendation r : recos) {
            ids.add(r.getItem().getItemId());
        }
        return ids;
    }

    /**
     * Polls until the first 10 recommendations equal expected exactly, in order and count.
     */
    private static void waitForItems(final RecoClient client, final String... expected) {
        waitFor(client.getCategory() + " recommendations " + Arrays.toString(expected), new Callable<Boolean>() {
            public Boolean call() {
                return ids(client.getRecommendations(10)).equals(Arrays.asList(expected));
            }
        });
    }

    /** Runs the scheduled upload task and waits until the cloud has an event of this item. */
    private static void uploadEvents(final String category, final String item) {
        // The upload task sends queued events; the poll ends once the cloud holds an event of this
        // category and item.
        runScheduledTask(UPLOAD_TASK);
        waitFor("upload of " + item, new Callable<Boolean>() {
            public Boolean call() {
                return cloudEvent(category, item) != null;
            }
        });
    }

    /**
     * Returns the first cloud event whose category and item both match, or null when none does.
     */
    private static Map<String, Object> cloudEvent(String category, String item) {
        for (Map<String, Object> e : cloud.getEvents()) {
            if (category.equals(e.get("category")) && item.equals(e.get("item"))) {
                return e;
            }
        }
        return null;
    }

    /**
     * Polls the log tag from index from onward for an exact match of message; earlier entries are
     * ignored.
     */
    private static void waitForLog(final int from, final String message) {
        waitFor(message, new Callable<Boolean>() {
            public Boolean call() {
                List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GcmStandIn");
                for (int i = from; i < logs.size(); i++) {
                    if (logs.get(i).msg.equals(message)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /** As the GCM network manager runs a scheduled task: starts its service with the task's intent. */
    @SuppressWarnings("unchecked")
    private static void runScheduledTask(String tag) {
        // Fails with the tag as message when no task of that tag is scheduled.
        Task task = GcmNetworkManager.getInstance(app()).getScheduledTask(tag);
        assertNotNull(tag, task);
        try {
            Intent intent = new Intent(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK)
                    .setClassName(app(), task.getServiceName())
                    .putExtra(GcmTaskService.EXTRA_TAG, tag);
            // Class.forName returns Class<?>, hence the unchecked cast; a missing service class
            // becomes an AssertionError that fails the test.
            Robolectric.buildService((Class<? extends GcmTaskService>) Class.forName(task.getServiceName()), intent)
                    .create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
