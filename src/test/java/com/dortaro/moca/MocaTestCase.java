package com.dortaro.moca;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import moca.cloud.CloudServer;

/**
 * Runs a test under Robolectric with the app as the manifest declares it (RedGolApp initialises the SDK
 * from assets/MOCA.properties), talking to the MOCA cloud stand-in on the port that file names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MocaTestCase {
    protected static CloudServer cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        // The port is the one MOCA.properties names; while another run holds it, wait for it.
        for (int tries = 0; cloud == null; tries++) {
            try {
                cloud = CloudServer.start(8765, "redgol-app-key", "redgol-app-secret",
                        new File("stubs/cloud/proximity.json"), null);
            } catch (java.net.BindException e) {
                if (tries == 600) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    @After
    public void shutdownSdk() {
        if (MOCA.initialized()) {
            MOCA.shutdown();
        }
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets the main looper and the SDK's background work run until the condition holds. */
    protected static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(25);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }

    /** Events the cloud stand-in received with the given verb. */
    protected static List<Map<String, Object>> cloudEvents(String verb) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> e : cloud.getEvents()) {
            if (verb.equals(e.get("verb"))) {
                found.add(e);
            }
        }
        return found;
    }
}
