// The host's part of starting the app (what Android does on a device), run under Robolectric by start.sh.
package com.elnoro.redgol.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityThread;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.elnoro.redgol.WebViewActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Launches the app as Android would: Robolectric creates RedGolApp from the manifest (which
 * initialises the SDK), then this starts WebViewActivity, answers its location prompt with Allow,
 * keeps the main looper running in step with real time, and at the end leaves the app (Home).
 * The app's log goes to stdout (robolectric.logging). Not a test: run through main().
 * <p>
 * Usage: {@code AppHost [seconds in the app, default 25]}
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppHost {

    /** The manifest's permissions that Android grants only when the user allows them at run time. */
    private static final List<String> RUNTIME_PERMISSIONS = Arrays.asList(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

    public static void main(String[] args) {
        // Read by Robolectric when it loads, so set before the runner starts.
        setDefault("robolectric.usePreinstrumentedJars", "false");
        setDefault("robolectric.logging", "stdout");
        // The run below happens in Robolectric's class loader: it reads the time from a property.
        setDefault("redgol.start.seconds", args.length > 0 ? args[0] : "25");
        Result result = new JUnitCore().run(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static void setDefault(String key, String value) {
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }

    @Test
    public void run() throws Exception {
        install();
        say("application " + RuntimeEnvironment.getApplication().getClass().getName() + " created");

        say("launching WebViewActivity");
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class).setup();
        WebViewActivity activity = controller.get();
        runFor(2);

        // The permission dialog covers the activity; the user taps Allow and Android hands the
        // answer back through dispatchActivityResult before resuming the activity.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            say("location prompt for " + String.join(", ", request.requestedPermissions) + ": Allow");
            controller.pause();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
            }
            Intent answer = new Intent("android.content.pm.action.REQUEST_PERMISSIONS")
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                    request.requestCode, android.app.Activity.RESULT_OK, answer);
            controller.resume();
        } else {
            say("no location prompt");
        }

        long seconds = Long.getLong("redgol.start.seconds", 25);
        say("in the app for " + seconds + " s");
        runFor(seconds);

        say("leaving the app (Home)");
        controller.pause().stop();
        runFor(5);
        say("done");
    }

    /**
     * What Android does when the app is installed on a phone with Bluetooth LE: it grants the
     * manifest's install-time permissions (not location, which the app asks the user for).
     * Done before Robolectric creates the application (lazily), which starts the SDK.
     */
    private static void install() throws Exception {
        Properties config = new Properties();
        try (InputStream in = AppHost.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
            config.load(in);
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        NodeList uses = factory.newDocumentBuilder().parse(new File(config.getProperty("android_merged_manifest")))
                .getElementsByTagName("uses-permission");
        List<String> granted = new ArrayList<>();
        for (int i = 0; i < uses.getLength(); i++) {
            String name = ((Element) uses.item(i)).getAttributeNS("http://schemas.android.com/apk/res/android", "name");
            if (!RUNTIME_PERMISSIONS.contains(name)) {
                granted.add(name);
            }
        }
        Context system = ActivityThread.currentActivityThread().getSystemContext();
        shadowOf(new ContextWrapper(system)).grantPermissions(granted.toArray(new String[0]));
        shadowOf(system.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        say("installed: granted " + granted.size() + " install-time permissions; device has Bluetooth LE");
    }

    /** Runs the main looper for the given real time, its clock kept in step with the wall clock. */
    private static void runFor(long seconds) throws InterruptedException {
        long step = 100;
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(step);
            shadowOf(Looper.getMainLooper()).idleFor(step, TimeUnit.MILLISECONDS);
        }
    }

    private static void say(String line) {
        System.out.println("[host] " + line);
        System.out.flush();
    }
}
