package com.elnoro.redgol;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.dortaro.moca.MOCA;

/**
 * Bridge object that pages see as window.Android. Each method hands the page's call to the MOCA
 * facade on the activity's UI thread, since the WebView calls it on its own bridge thread. Calls
 * are dropped while MOCA is not initialized.
 */
public class JSInterceptor {

    private final Activity mActivity;

    public JSInterceptor(Activity activity) {
        mActivity = activity;
    }

    /**
     * window.Android.track(verb)
     */
    @JavascriptInterface
    public void track(final String verb) {
        runWithMoca(new Runnable() {
            @Override
            public void run() {
                MOCA.track(verb);
            }
        });
    }

    /**
     * window.Android.track(verb, category, item)
     */
    @JavascriptInterface
    public void track(final String verb, final String category, final String item) {
        runWithMoca(new Runnable() {
            @Override
            public void run() {
                MOCA.track(verb, category, item);
            }
        });
    }

    /**
     * window.Android.track(verb, category, item, value)
     */
    @JavascriptInterface
    public void track(final String verb, final String category, final String item, final double value) {
        runWithMoca(new Runnable() {
            @Override
            public void run() {
                MOCA.track(verb, category, item, value);
            }
        });
    }

    /**
     * window.Android.addTag(tag): tags the device instance.
     */
    @JavascriptInterface
    public void addTag(final String tag) {
        runWithMoca(new Runnable() {
            @Override
            public void run() {
                MOCA.getInstance().addTag(tag);
            }
        });
    }

    /**
     * window.Android.removeTag(tag): removes the tag from the device instance.
     */
    @JavascriptInterface
    public void removeTag(final String tag) {
        runWithMoca(new Runnable() {
            @Override
            public void run() {
                MOCA.getInstance().removeTag(tag);
            }
        });
    }

    private void runWithMoca(final Runnable call) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked when the call runs, like the activity does before its SDK calls.
                if (MOCA.initialized()) {
                    // A page's bad arguments must not crash the app.
                    try {
                        call.run();
                    } catch (RuntimeException e) {
                        Log.e("MOCA", "Page call to MOCA failed", e);
                    }
                }
            }
        });
    }
}
