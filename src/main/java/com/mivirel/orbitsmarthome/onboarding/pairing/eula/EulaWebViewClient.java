/*
 * WebViewClient that forwards each zoom-scale change to one optional listener, passing only the
 * new scale, after the superclass handler has run.
 */
package com.mivirel.orbitsmarthome.onboarding.pairing.eula;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Specialized webViewClient to allow a consumer of our web view to configure their own client.
 * Currently, the need is to find out when a web page is shrunk to "within bounds".
 *
 */
class EulaWebViewClient extends WebViewClient {

    interface OnScaleChangedListener {
        void onScaleChanged(float newScale);
    }

    /**
     * Null until set, and then scale changes reach only the superclass.
     */
    private OnScaleChangedListener mScaleChangedListener = null;

    @Override
    public void onScaleChanged(WebView webView, float oldScale, float newScale) {
        super.onScaleChanged(webView, oldScale, newScale);

        if (mScaleChangedListener != null) {
            mScaleChangedListener.onScaleChanged(newScale);
        }
    }

    /**
     * Replaces any earlier listener; passing null turns forwarding off.
     */
    void setOnScaleChangedListener(OnScaleChangedListener listener) {
        mScaleChangedListener = listener;
    }
}
