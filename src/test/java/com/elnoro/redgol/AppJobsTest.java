package com.elnoro.redgol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.webkit.WebView;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MocaTestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

public class AppJobsTest extends MocaTestCase {

    @Test
    public void launchLoadsSiteWithUserAgentAndFadesCoverWhenPageFinishes() {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        assertTrue(MOCA.initialized());
        ShadowWebView web = shadowOf(activity.mMainWebView);
        assertEquals(Consts.MAIN_URL, web.getLastLoadedUrl());
        assertTrue(activity.mMainWebView.getSettings().getUserAgentString().endsWith(Consts.CUSTOM_USER_AGENT));
        web.getWebViewClient().onPageFinished(activity.mMainWebView, Consts.MAIN_URL);
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(0f, activity.mCover.getAlpha(), 0.001f);
    }
}
