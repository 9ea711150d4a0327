package com.dortaro.moca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Log;

import com.dortaro.moca.utils.logger.MLog;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class LifecycleJobsTest extends MocaTestCase {

    private static void assertUploaded(final String verb) {
        MOCA.track(verb);
        waitFor(verb + " at the cloud", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !cloudEvents(verb).isEmpty();
            }
        });
    }

    private static void assertInvalidConfiguration(String key, String secret) {
        // fail() throws AssertionError, which the MOCAException catch does not take, so an init
        // that succeeds fails the test.
        try {
            MOCA.initializeSDK(app(), key, secret);
            fail("initialised with key '" + key + "' and secret '" + secret + "'");
        } catch (MOCAException e) {
            assertEquals(MOCAException.ErrorCode.InvalidConfiguration, e.getErrorCode());
        }
        // A refused init must also leave the SDK uninitialised.
        assertFalse(MOCA.initialized());
    }

    /** The priorities the SDK logged under its tag, in order. */
    private static List<Integer> sdkLogPriorities() {
        List<Integer> found = new ArrayList<>();
        // item.type holds the android.util.Log priority of each entry.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MOCA")) {
            found.add(item.type);
        }
        return found;
    }

    @Test
    public void initialisesFromPropertiesKeyAndSecretOrConfigAndShutsDown() {
        // RedGolApp initialised the SDK from MOCA.properties
        assertTrue(MOCA.initialized());
        assertEquals("redgol-app-key", MOCA.getAppKey());
        assertEquals("2.5.6", MOCA.getVersion());
        assertEquals(MOCALogLevel.Info, MOCA.getLogLevel());
        assertTrue(MOCA.getConfig().isRecoServiceEnabled());
        // a second init has no effect
        MOCA.initializeSDK(app(), "another-key", "another-secret");
        assertEquals("redgol-app-key", MOCA.getAppKey());
        assertUploaded("lifecycle_from_properties");

        MOCA.shutdown();
        assertFalse(MOCA.initialized());
        // a blank secret is refused; a correct call afterwards works
        assertInvalidConfiguration("redgol-app-key", "  ");
        // Unlike the properties init above, this one leaves isRecoServiceEnabled false.
        MOCA.initializeSDK(app(), "redgol-app-key", "redgol-app-secret");
        assertFalse(MOCA.getConfig().isRecoServiceEnabled());
        assertUploaded("lifecycle_from_key_and_secret");

        MOCA.shutdown();
        MOCAConfig config = MOCAConfig.getDefault(app());
        MOCA.initializeSDK(app(), config);
        // assertSame: the very config object passed in is kept.
        assertSame(config, MOCA.getConfig());
        assertUploaded("lifecycle_from_config");
    }

    @Test
    public void blankOrMissingKeyOrSecretFailsAndNothingRunsUntilInitialised() {
        MOCA.shutdown();
        assertInvalidConfiguration("", "redgol-app-secret");
        assertInvalidConfiguration(null, "redgol-app-secret");
        assertInvalidConfiguration("redgol-app-key", null);
        // Without an initialised SDK, getAppKey throws IllegalStateException; the empty catch is
        // the expected path.
        try {
            MOCA.getAppKey();
            fail("app key without SDK");
        } catch (IllegalStateException expected) {
        }
        // A shutdown while already shut down throws as well.
        try {
            MOCA.shutdown();
            fail("second shutdown");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void sdkLogsAtTheConfiguredLevel() {
        // MOCA.properties sets Info: the init lines appear, the SDK's debug and verbose lines do not
        boolean initLogged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MOCA")) {
            // |= keeps the flag set once any entry matches.
            initLogged |= item.type == Log.INFO && item.msg.equals("Init MOCA SDK, version 2.5.6");
        }
        assertTrue(initLogged);
        // The toggle gives the SDK something to log; at Info no DEBUG or VERBOSE entry may appear.
        MOCA.setEventTrackingEnabled(false);
        MOCA.setEventTrackingEnabled(true);
        assertFalse(sdkLogPriorities().contains(Log.DEBUG));
        assertFalse(sdkLogPriorities().contains(Log.VERBOSE));
    }

    @Test
    public void eachLevelEmitsItsMessagesAndToFileAppendsToTheLogFile() throws Exception {
        // Rows are picked by MOCALogLevel ordinal and list the priorities the seven calls below
        // should produce, in call order. ex logs at ERROR, so Warning yields ERROR, ERROR, WARN,
        // and st() adds a final ERROR only at StackTrace.
        int[][] expected = {
                {},                                                              // Off
                {Log.ERROR, Log.ERROR},                                          // Error
                {Log.ERROR, Log.ERROR, Log.WARN},                                // Warning
                {Log.ERROR, Log.ERROR, Log.WARN, Log.INFO},                      // Info
                {Log.ERROR, Log.ERROR, Log.WARN, Log.INFO, Log.DEBUG},           // Debug
                {Log.ERROR, Log.ERROR, Log.WARN, Log.INFO, Log.DEBUG, Log.VERBOSE},  // Verbose
                {Log.ERROR, Log.ERROR, Log.WARN, Log.INFO, Log.DEBUG, Log.VERBOSE, Log.ERROR}, // StackTrace
        };
        for (MOCALogLevel level : MOCALogLevel.values()) {
            // ToFile needs a context to reach the files directory and is tested below.
            if (level == MOCALogLevel.ToFile) {
                continue;
            }
            ShadowLog.clear();
            // The other levels need no context, so null is passed.
            MLog.setLogLevel(level, null);
            MLog.e("e %s", level);
            MLog.ex("ex " + level, new RuntimeException("boom"));
            MLog.w("w %s", level);
            MLog.i("i %s", level);
            MLog.d("d %s", level);
            MLog.v("v %s", level);
            MLog.st();
            List<Integer> want = new ArrayList<>();
            for (int p : expected[level.ordinal()]) {
                want.add(p);
            }
            assertEquals(level.name(), want, sdkLogPriorities());
        }
        // StackTrace names the frame that called st()
        assertEquals(getClass().getName() + "-> eachLevelEmitsItsMessagesAndToFileAppendsToTheLogFile",
                ShadowLog.getLogsForTag("MOCA").get(6).msg);

        // Only the two lines below may be counted, so the log starts empty.
        ShadowLog.clear();
        MLog.setLogLevel(MOCALogLevel.ToFile, app());
        MLog.i("to file %d", 1);
        MLog.v("to file %s", "two");
        // ToFile writes to MOCALog.log in the app's files directory.
        File log = new File(app().getFilesDir(), "MOCALog.log");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // Each file line carries " MOCA/" and the priority letter before the message.
        assertTrue(text, text.contains(" MOCA/i : to file 1\n"));
        assertTrue(text, text.contains(" MOCA/v : to file two\n"));
        // both lines reach logcat too (the SDK's background work may log beside them)
        assertEquals(2, ShadowLog.getLogsForTag("MOCA").stream().filter(item -> item.msg.startsWith("to file ")).count());
        // The configured level is restored so that later logging follows the app's config again.
        MLog.setLogLevel(MOCA.getConfig().getLogLevel(), app());
    }
}
