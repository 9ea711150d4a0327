package com.dortaro.moca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dortaro.moca.proximity.Action;
import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.Beacon;
import com.dortaro.moca.proximity.BeaconState;
import com.dortaro.moca.proximity.ProximityData;
import com.dortaro.moca.proximity.campaign.Campaign;
import com.dortaro.moca.proximity.campaign.CampaignManager;
import com.dortaro.moca.proximity.campaign.Experience;

import com.elnoro.redgol.WebViewActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The rules campaigns rest on, on the proximity data the cloud serves: trigger evaluation and label
 * enter/exit, repeat intervals, campaign group caps and waits, dates and segments.
 */
public class CampaignRulesTest extends MocaTestCase {
    private static final long MIN = 60000L, HOUR = 60 * MIN, DAY = 24 * HOUR;
    private static final Date T0 = utc(2030, Calendar.JUNE, 3, 12);

    private final List<String> fired = new ArrayList<>();
    private ProximityData data;

    @Test
    public void triggersFollowRegionTransitionsAndLabelsEnterAndExitOnce() throws Exception {
        data = load();
        MOCA.getProximityService().setEventListener(new com.dortaro.moca.proximity.BaseProximityEventListener() {
            @Override
            public boolean handleCustomTrigger(String id) {
                return "match_started".equals(id);
            }
        });
        assertEquals(Arrays.asList("exp-kickoff"), triggered());

        // a beacon in range puts its zone, place and labels Inside: the enter triggers hold while inside
        see("b-boots", MOCAProximity.Far, 6);
        assertEquals(Arrays.asList("exp-welcome", "exp-boots-zone", "exp-football-in", "exp-kickoff"), triggered());
        // the proximity trigger fires on crossing its threshold only
        see("b-boots", MOCAProximity.Immediate, 0.5);
        assertTrue(triggered().contains("exp-boots-offer"));
        see("b-boots", MOCAProximity.Immediate, 0.2);
        assertFalse(triggered().contains("exp-boots-offer"));
        // entering a beacon fires on its first sighting
        see("b-entrance", MOCAProximity.Near, 2);
        assertTrue(triggered().contains("exp-door-sound"));

        // leaving: beacon and zone exits fire; the label shared by the beacon and its zone exits once
        see("b-checkout", MOCAProximity.Near, 2);
        see("b-checkout", null, 0);
        see("b-boots", null, 0);
        assertEquals(Arrays.asList("exp-welcome", "exp-checkout-exit", "exp-door-sound", "exp-checkout-tag",
                "exp-football-out", "exp-kickoff"), triggered());
        assertFalse(triggered().contains("exp-football-out"));
        // the place is left once its last zone is
        see("b-entrance", null, 0);
        assertEquals(MOCARegionState.Outside, data.getPlaces().get(0).getCurrentState());
        assertTrue(triggered().contains("exp-goodbye"));
        // a NAO zone needs no beacon in range: the composite of the stadium and its gate holds
        data.getResolver().getZoneById("z-gate").updateState(MOCARegionState.Inside);
        assertTrue(triggered().contains("exp-gate"));
    }

    @Test
    public void repeatIntervalsAndSegmentsGateAnExperience() throws Exception {
        data = load();
        see("b-boots", MOCAProximity.Near, 2);
        assertTrue(fire("exp-football-in", 0));
        assertFalse(fire("exp-football-in", 4 * HOUR - 1000));
        assertTrue(fire("exp-football-in", 4 * HOUR));
        // calendar days: a minute later is the same day, the next day is due
        assertTrue(fire("exp-boots-zone", 0));
        assertFalse(fire("exp-boots-zone", MIN));
        assertTrue(fire("exp-boots-zone", DAY));
        // exactly once, also after the data is loaded again
        data.getResolver().getZoneById("z-gate").updateState(MOCARegionState.Inside);
        assertTrue(fire("exp-gate", 0));
        assertFalse(fire("exp-gate", 400 * DAY));
        // the boots offer is for users tagged "boots"
        see("b-boots", MOCAProximity.Immediate, 0.5);
        assertFalse(fire("exp-boots-offer", 2 * DAY));
        MOCA.getInstance().addTag("boots");
        see("b-boots", MOCAProximity.Near, 2);
        see("b-boots", MOCAProximity.Immediate, 0.5);
        assertTrue(fire("exp-boots-offer", 2 * DAY));
        data = load();
        assertTrue(experience("exp-gate").exactlyOnceFired());
        assertFalse(experience("exp-football-in").exactlyOnceFired());
        assertEquals(Arrays.asList("play video", "play video", "open url", "open url", "display alert",
                "display image"), fired);
    }

    @Test
    public void campaignGroupsCapAndSpaceDisplaysAndCampaignsHaveDatesAndSegments() throws Exception {
        data = load();
        see("b-boots", MOCAProximity.Far, 6);
        // the store group waits a minute between displays of its campaigns
        assertTrue(fire("exp-welcome", 0));
        assertFalse(fire("exp-boots-zone", MIN - 1000));
        assertTrue(fire("exp-boots-zone", MIN));
        // ... and displays at most 20 times, also after the data is loaded again
        for (int i = 1; i <= 18; i++) {
            assertTrue("display " + i, fire("exp-welcome", i * HOUR));
        }
        assertFalse(fire("exp-welcome", 19 * HOUR));
        data = load();
        see("b-boots", MOCAProximity.Far, 6);
        assertFalse(fire("exp-welcome", 30 * HOUR));
        assertTrue(fire("exp-football-in", 30 * HOUR));

        // dates: the store campaign runs from 2025; the fans campaign has none
        assertTrue(campaign(0).isActive(T0));
        assertFalse(campaign(0).isActive(utc(2024, Calendar.DECEMBER, 31, 12)));
        assertTrue(campaign(1).isActive(utc(2024, Calendar.DECEMBER, 31, 12)));
        // segment: the fans campaign is for users with a session, which the app's first activity begins
        assertFalse(campaign(1).acceptSegment());
        Robolectric.buildActivity(WebViewActivity.class).setup();
        assertTrue(campaign(1).acceptSegment());
    }

    @Test
    public void configuredValuesLoadAsWritten() throws Exception {
        JSONObject json = json();
        // a group wait of 30 days, a tag action without a value, the older exactlyOnce flag, a disabled welcome
        item(json, "campaignGroups", "groupId", "grp-store").getJSONObject("config").put("displayWaitMs", 30 * DAY);
        item(json, "experiences", "experienceId", "exp-checkout-tag").getJSONObject("action").remove("actionValue");
        item(json, "experiences", "experienceId", "exp-football-in").getJSONObject("config").remove("repeat");
        item(json, "experiences", "experienceId", "exp-football-in").getJSONObject("config").put("exactlyOnce", false);
        item(json, "experiences", "experienceId", "exp-welcome").getJSONObject("config").put("enabled", false);
        data = new ProximityData(json);
        // the campaign manager settles the regions of the data the SDK holds
        MOCA.performFetchWithCallback(null);
        waitFor("proximity data", () -> !MOCA.getProximityService().getPlaces().isEmpty());

        see("b-boots", MOCAProximity.Far, 6);
        CampaignManager campaigns = new CampaignManager(data.getCampaigns());
        campaigns.setActionHandler(handler);
        // the welcome, enabled after the selection, fires; the group's wait holds the boots catalogue back
        experience("exp-welcome").setEnabled(true);
        campaigns.execute();
        assertEquals(Arrays.asList("display alert"), fired);
        // exactlyOnce false repeats after a minute
        assertTrue(fire("exp-football-in", 0));
        assertTrue(fire("exp-football-in", 2 * MIN));
        see("b-checkout", MOCAProximity.Near, 2);
        see("b-checkout", null, 0);
        assertTrue(fire("exp-checkout-tag", 0));
    }

    // --- helpers ---

    /** The proximity data as the cloud serves it (with its digest). */
    private static ProximityData load() throws Exception {
        return new ProximityData(json());
    }

    private static JSONObject json() throws Exception {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(new File("stubs/cloud/proximity.json").toPath()), "UTF-8"));
        json.put("digest", "rules");
        return json;
    }

    private static JSONObject item(JSONObject json, String array, String idKey, String id) {
        JSONArray items = json.optJSONArray(array);
        for (int i = 0; i < items.length(); i++) {
            if (id.equals(items.optJSONObject(i).optString(idKey))) {
                return items.optJSONObject(i);
            }
        }
        throw new AssertionError(id);
    }

    /** A ranging sample for the beacon, as the drivers pass it; null proximity means out of range. */
    private void see(String beaconId, MOCAProximity proximity, double meters) {
        Beacon beacon = data.getResolver().getBeaconById(beaconId);
        BeaconState state = null;
        if (proximity != null) {
            state = new BeaconState();
            state.setKey(beacon.getBeaconKey());
            state.setProximity(proximity);
            state.setAccuracy(meters);
            state.setRssi(-70);
        }
        beacon.updateState(state);
    }

    private List<String> triggered() {
        List<String> ids = new ArrayList<>();
        for (Experience e : data.getExperiences()) {
            if (e.getTrigger().evaluateWithTime(T0)) {
                ids.add(e.getId());
            }
        }
        return ids;
    }

    private Experience experience(String id) {
        for (Experience e : data.getExperiences()) {
            if (e.getId().equals(id)) {
                return e;
            }
        }
        throw new AssertionError(id);
    }

    private Campaign campaign(int i) {
        return data.getCampaigns().get(i);
    }

    private boolean fire(String id, long after) {
        return experience(id).evaluateWithTime(new Date(T0.getTime() + after), handler);
    }

    private static Date utc(int year, int month, int day, int hour) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(year, month, day, hour, 0);
        return c.getTime();
    }

    /** Records the caption of each action fired. */
    private final ActionHandler handler = (ActionHandler) Proxy.newProxyInstance(ActionHandler.class.getClassLoader(),
            new Class<?>[]{ActionHandler.class}, (proxy, m, args) -> {
                if (m.getName().equals("canFireAction")) {
                    return true;
                }
                fired.add(((Action) args[1]).getCaption());
                return null;
            });
}
