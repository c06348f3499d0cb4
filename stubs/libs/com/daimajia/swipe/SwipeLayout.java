// Stand-in for SwipeLayout (swipe rows): the last child (surface) drags sideways to uncover the child below it.
package com.daimajia.swipe;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {
    private static final long SETTLE_DURATION_MS = 200;

    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private float mStartTranslation;
    private boolean mDragging;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Slides the surface back over the bottom view. */
    public void close(boolean smooth) {
        slideTo(0, smooth);
    }

    private View getSurfaceView() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private View getBottomView() {
        return getChildCount() > 1 ? getChildAt(getChildCount() - 2) : null;
    }

    /** Translation that uncovers the bottom view: to the left when it sits on the right half. */
    private float getOpenOffset() {
        View bottom = getBottomView();
        if (bottom == null) {
            return 0;
        }
        // The direction follows where the bottom view sits: a 200 px view at 880–1080 in a 1080 px
        // row centres at 980 ≥ 540, giving −200. The real SwipeLayout takes its drag edges from
        // configuration instead.
        return (bottom.getLeft() + bottom.getRight()) / 2 >= getWidth() / 2 ? -bottom.getWidth() : bottom.getWidth();
    }

    private void slideTo(float translation, boolean smooth) {
        View surface = getSurfaceView();
        if (surface == null) {
            return;
        }
        surface.animate().cancel();
        if (smooth) {
            surface.animate().translationX(translation).setDuration(SETTLE_DURATION_MS)
                    .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            updateBottomVisibility();
                        }
                    });
        } else {
            surface.setTranslationX(translation);
            updateBottomVisibility();
        }
    }

    /** The bottom view is hidden while fully covered, so taps never reach it through the surface. */
    private void updateBottomVisibility() {
        View surface = getSurfaceView();
        View bottom = getBottomView();
        if (surface != null && bottom != null) {
            bottom.setVisibility(surface.getTranslationX() == 0 ? INVISIBLE : VISIBLE);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateBottomVisibility();
    }

    private void startTouch(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mDragging = false;
        View surface = getSurfaceView();
        if (surface != null) {
            surface.animate().cancel();
            mStartTranslation = surface.getTranslationX();
        }
    }

    private void beginDrag() {
        mDragging = true;
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                float dy = ev.getY() - mDownY;
                if (!mDragging && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
                    beginDrag();
                }
                return mDragging;
            default:
                return mDragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View surface = getSurfaceView();
        if (surface == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                if (!mDragging && Math.abs(dx) > mTouchSlop) {
                    beginDrag();
                }
                if (mDragging) {
                    float open = getOpenOffset();
                    float translation = mStartTranslation + dx;
                    translation = Math.max(Math.min(0, open), Math.min(Math.max(0, open), translation));
                    surface.setTranslationX(translation);
                    updateBottomVisibility();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    float open = getOpenOffset();
                    // The surface settles open once it is past half the bottom width, for example
                    // past 100 px for a 200 px view. No swipe listeners exist to be told, unlike
                    // in the real SwipeLayout.
                    boolean settleOpen = open != 0 && Math.abs(surface.getTranslationX()) > Math.abs(open) / 2;
                    slideTo(settleOpen ? open : 0, true);
                }
                return true;
            default:
                return true;
        }
    }
}
