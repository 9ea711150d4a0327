package com.elnoro.redgol;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient that tells a listener when a page has finished loading.
 */
public class CustomWebViewClient extends WebViewClient {

    public interface WebViewListener {
        void onPageFinished(WebView view, String url);
    }

    private WebViewListener mListener;

    public CustomWebViewClient() {
    }

    public void setWebViewListener(WebViewListener listener) {
        mListener = listener;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Without a listener the event is dropped.
        if (mListener != null) {
            mListener.onPageFinished(view, url);
        }
    }
}
