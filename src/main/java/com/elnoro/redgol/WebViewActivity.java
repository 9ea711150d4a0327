/*
 * Shows the site in a web view and asks for fine location so MOCA tracking can be switched on.
 * onCreate sets the layout, binds the views, configures and loads the web view, and then asks for
 * the permission. The permission result turns on MOCA proximity and geo tracking only when access
 * is granted and the SDK is initialized. The web view client calls back into onPageFinished, which
 * fades the cover, and Back walks the web history before leaving the activity.
 */
package com.elnoro.redgol;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dortaro.moca.MOCA;

public class WebViewActivity extends AppCompatActivity implements CustomWebViewClient.WebViewListener {


    @Nullable
    @BindView(R.id.main_webview) WebView mMainWebView;
    @Nullable
    @BindView(R.id.spinner) ProgressBar mSpinner;
    @Nullable
    @BindView(R.id.cover) LinearLayout mCover;
    /**
     * Request code passed with each permission request; onRequestPermissionsResult acts only on
     * results carrying 101.
     */
    private static final int REQUEST_PERMISSION_GEO = 101;
    private final String FINE_LOCATION_PERMISSION = "android.permission.ACCESS_FINE_LOCATION";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before ButterKnife.bind, because binding looks the views up in
        // it, and setupWebview relies on mMainWebView being bound.
        setContentView(R.layout.activity_main);

        // Initialize the views
        ButterKnife.bind(this);

        setupWebview();

        requestMocaPermissions();
    }

    /**
     * Configure WebView and requests.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void setupWebview() {
        // Setup webview
        assert mMainWebView != null;
        WebSettings webSettings = mMainWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Custom user agent
        String currentUA = webSettings.getUserAgentString();
        // The suffix begins with a space, so a default agent "X" becomes "X
        // SPORTNEWS/Android/1.2.0.12003".
        webSettings.setUserAgentString(currentUA + Consts.CUSTOM_USER_AGENT);

        CustomWebViewClient client = new CustomWebViewClient();
        // The activity receives the client's callbacks, including onPageFinished.
        client.setWebViewListener(this);

        mMainWebView.setWebViewClient(client);
        mMainWebView.loadUrl(Consts.MAIN_URL);

        // Exposes a JSInterceptor to page scripts as the global object named Android.
        mMainWebView.addJavascriptInterface(new JSInterceptor(this), Consts.EXPORT_VARIABLE_NAME);

    }

    /**
     * Checks if location is granted
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestMocaPermissions() {
        // The user is prompted only when access is not yet granted. The rationale check is true
        // after an earlier denial, so the dialog explains first and its button then sends the same
        // request.
        int permStatus = ContextCompat.checkSelfPermission(this, FINE_LOCATION_PERMISSION);
        if (permStatus != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(FINE_LOCATION_PERMISSION)) {
                showPermissionExplanationDialog();
            } else {
                requestPermissions(new String[]{FINE_LOCATION_PERMISSION},
                        REQUEST_PERMISSION_GEO);
            }
        }
    }

    /**
     * Shows a dialog to explain the necessary geo location permission description to the user.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void showPermissionExplanationDialog() {
        // The neutral button is the dialog's only action, so dismissing it another way, such as
        // with Back, sends no request.
        new AlertDialog.Builder(this)
                .setMessage(R.string.LOCATION_PERMISSION_DESCRIPTION)
                .setTitle(R.string.APP_SHORT_NAME)
                // After seeing the explanation the user can grant.
                .setNeutralButton(R.string.OK_TEXT, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        requestPermissions(new String[]{FINE_LOCATION_PERMISSION},
                                REQUEST_PERMISSION_GEO);
                    }
                })
                .show();

    }

    // Callback with the request from calling requestPermissions(...)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // A grant counts only for a single-result reply to code 101 that names fine location. An
        // empty result, as from an interrupted request, or any mismatch goes to the error log.
        if (requestCode == REQUEST_PERMISSION_GEO
                && grantResults.length == 1
                && permissions[0].equals(FINE_LOCATION_PERMISSION)
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            // Tracking is switched on only if the SDK has finished initializing; otherwise MOCA is
            // left unchanged here.
            if (MOCA.initialized()) {
                MOCA.setProximityEnabled(true);
                MOCA.setGeoTrackingEnabled(true);
            }
        } else {
            Log.e("MOCA", "Location permission denied by the user.");
        }
    }

    @Override
    public void onBackPressed() {
        assert mMainWebView != null;
        // After following two links, two presses return to the first page and a third reaches
        // super, which closes the activity.
        if (mMainWebView.canGoBack()) {
            mMainWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private static final int FADE_OUT_DURATION_IN_MILLIS = 200;

    @Override
    public void onPageFinished(WebView view, String url) {
        assert mCover != null;
        // Fades the cover to alpha 0 over 200 ms when a page finishes. The view is only made
        // transparent, not removed, so later pages animate it from 0 to 0.
        mCover.animate()
                .setDuration(FADE_OUT_DURATION_IN_MILLIS)
                .alpha(0f);
    }
}
