/*
 * Watches scroll, draw and scale changes and compares the scaled content height with the visible
 * bottom edge, calling the listener at most once. The scale starts at the display density and is
 * then updated through EulaWebViewClient's scale callback. That callback also checks again, since
 * zooming changes the scaled height.
 */
package com.mivirel.orbitsmarthome.onboarding.pairing.eula;

import android.content.Context;
import android.graphics.Canvas;
import android.webkit.WebView;

/**
 * WebView that reports once when the user has seen the end of the page, either by scrolling to the
 * bottom or because the whole page fits on screen.
 */
class EulaWebView extends WebView {

    interface OnBottomReachedListener {
        void onBottomReached();
    }

    private OnBottomReachedListener mBottomReachedListener = null;
    /**
     * Latched after the first report and never reset, so the listener fires once per view.
     */
    private boolean mBottomReached = false;
    private float mScale;

    EulaWebView(Context context) {
        super(context);
        mScale = context.getResources().getDisplayMetrics().density;

        EulaWebViewClient client = new EulaWebViewClient();
        client.setOnScaleChangedListener(new EulaWebViewClient.OnScaleChangedListener() {
            @Override
            public void onScaleChanged(float newScale) {
                mScale = newScale;
                checkBottomReached();
            }
        });
        setWebViewClient(client);
    }

    void setOnBottomReachedListener(OnBottomReachedListener listener) {
        mBottomReachedListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        checkBottomReached();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A page short enough to fit never scrolls, so it is checked once drawn.
        checkBottomReached();
    }

    private void checkBottomReached() {
        // Content height is 0 until the page has loaded.
        if (mBottomReached || mBottomReachedListener == null || getContentHeight() <= 0) {
            return;
        }
        // Content height is in CSS pixels; one pixel of slack absorbs rounding.
        if (getContentHeight() * mScale <= getScrollY() + getHeight() + 1) {
            // Example: 1000 CSS px at scale 2 is 2000 px, reached once scrollY plus the view
            // height is at least 1999.
            mBottomReached = true;
            mBottomReachedListener.onBottomReached();
        }
    }
}
