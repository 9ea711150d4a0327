/*
 * Tests WebViewActivity with the SDK running: what the launch loads, the location permission flow
 * with and without a rationale dialog, back navigation through the WebView history, and the
 * JavaScript bridge exported under Consts.EXPORT_VARIABLE_NAME. Each test builds the activity
 * through Robolectric's setup() and then drives it directly with permission results, key events or
 * bridge calls. Work posted to the main looper runs only when the test idles it. logged() checks
 * the outcomes by searching ShadowLog for a substring.
 */
package com.elnoro.redgol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.TextView;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MocaTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class AppJobsTest extends MocaTestCase {

    /**
     * The location permission the activity asks for at launch.
     */
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;

    /**
     * Matches a substring of any message of the tag so far; entries without a message are skipped,
     * and older entries count until ShadowLog.clear().
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void launchLoadsSiteWithUserAgentAndFadesCoverWhenPageFinishes() {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        assertTrue(MOCA.initialized());
        ShadowWebView web = shadowOf(activity.mMainWebView);
        assertEquals(Consts.MAIN_URL, web.getLastLoadedUrl());
        assertTrue(activity.mMainWebView.getSettings().getUserAgentString().endsWith(Consts.CUSTOM_USER_AGENT));
        // The WebView shadow does not drive the client, so the page finish is delivered by hand.
        web.getWebViewClient().onPageFinished(activity.mMainWebView, Consts.MAIN_URL);
        // Idling 1000 ms of looper time lets the cover fade to alpha 0.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(0f, activity.mCover.getAlpha(), 0.001f);
    }

    @Test
    public void grantedLocationSwitchesProximityAndGeoTrackingOnAndStartsThem() {
        // BLE is set before the launch so that proximity can start once location is granted.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // the user had switched both off earlier; the grant switches them on again
        MOCA.setProximityEnabled(false);
        MOCA.setGeoTrackingEnabled(false);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        // No rationale is set, so no dialog shows and the permission is requested directly, FINE
        // first.
        assertNull(ShadowDialog.getLatestDialog());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(FINE, request.requestedPermissions[0]);
        // Bluetooth permissions are granted at install; the user grants fine location
        shadowOf(app()).grantPermissions(FINE, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The grant switches both features on and starts them, even though they were off before.
        assertTrue(MOCA.proximityEnabled());
        assertTrue(MOCA.geoTrackingEnabled());
        assertTrue(MOCA.getLibContext().switchboard().proximity().isRunning());
        assertTrue(MOCA.getLibContext().switchboard().geoTracking().isRunning());
    }

    @Test
    public void rationaleDialogAsksOnOkAndDenialOrInterruptedRequestOnlyLogs() {
        // With a rationale due, the launch shows a dialog instead of requesting the permission.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(FINE, true);
        MOCA.setProximityEnabled(false);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(activity.getString(R.string.APP_SHORT_NAME),
                ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(activity.getString(R.string.LOCATION_PERMISSION_DESCRIPTION),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(FINE, request.requestedPermissions[0]);

        // A denial only logs and does not switch proximity on.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(logged("MOCA", "Location permission denied by the user."));
        // an interrupted request comes back empty: also a denial
        ShadowLog.clear();
        activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        assertTrue(logged("MOCA", "Location permission denied by the user."));
        assertFalse(MOCA.proximityEnabled());
        // a grant arriving when the SDK is down is ignored
        MOCA.shutdown();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(MOCA.initialized());
    }

    @Test
    public void backWalksWebViewHistoryThenLeaves() {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        ShadowWebView web = shadowOf(activity.mMainWebView);
        // the user followed two links from the main page
        web.pushEntryToHistory(Consts.MAIN_URL);
        web.pushEntryToHistory(Consts.MAIN_URL + "/football");
        web.pushEntryToHistory(Consts.MAIN_URL + "/football/liga");
        pressBack(activity);
        assertEquals(1, web.getGoBackInvocations());
        assertEquals(Consts.MAIN_URL + "/football", activity.mMainWebView.getOriginalUrl());
        pressBack(activity);
        assertEquals(2, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // At the first page the third back finishes the activity; goBack is not called again, so
        // the count stays at 2.
        pressBack(activity);
        assertEquals(2, web.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    /**
     * Sends a full press as down then up and idles the looper so posted work runs before the
     * caller checks.
     */
    private static void pressBack(WebViewActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pageTracksEventsAndTagsDeviceThroughWindowAndroid() throws Exception {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        // The activity registers the bridge with the WebView, and the shadow returns that object.
        final JSInterceptor page = (JSInterceptor) shadowOf(activity.mMainWebView)
                .getJavascriptInterface(Consts.EXPORT_VARIABLE_NAME);
        // the WebView calls the bridge on its own thread
        Thread bridge = new Thread(new Runnable() {
            @Override
            public void run() {
                // Two events, one with category, item and value and one with just a name, then
                // three tags with an empty one between.
                page.track("match_viewed", "football", "rm-fcb", 2.5);
                page.track("share_clicked");
                page.addTag("football");
                page.addTag("");          // a page's bad tag name is rejected, logged
                page.addTag("liga");
            }
        });
        bridge.start();
        // Joins the thread so every bridge call has been made before polling the cloud.
        bridge.join();
        waitFor("page events at the cloud", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !cloudEvents("match_viewed").isEmpty() && !cloudEvents("share_clicked").isEmpty();
            }
        });
        Map<String, Object> viewed = cloudEvents("match_viewed").get(0);
        assertEquals("football", viewed.get("category"));
        assertEquals("rm-fcb", viewed.get("item"));
        // Category, item and value arrive as the page passed them: football, rm-fcb and 2.5.
        assertEquals(2.5, ((Number) viewed.get("value")).doubleValue(), 0.0);
        assertTrue(MOCA.getInstance().containsTag("football"));
        assertTrue(MOCA.getInstance().containsTag("liga"));
        // The empty tag fails and is logged, while the valid tags before and after it are still
        // set.
        assertTrue(logged("MOCA", "Page call to MOCA failed"));
    }

    @Test
    public void pageCallsAreDroppedWhileMocaIsNotInitialized() {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        JSInterceptor page = (JSInterceptor) shadowOf(activity.mMainWebView)
                .getJavascriptInterface(Consts.EXPORT_VARIABLE_NAME);
        // Every bridge call below comes after shutdown.
        MOCA.shutdown();
        page.track("while_down");
        page.addTag("while_down");
        page.removeTag("while_down");
        ShadowLooper.idleMainLooper();
        assertFalse(MOCA.initialized());
        // The calls are dropped silently: the SDK stays down and nothing is logged as a failure.
        assertFalse(logged("MOCA", "Page call to MOCA failed"));
    }
}
